// Stand-in for the older-generation host's org.mule.api.store.ListableObjectStore: called members only.
package org.mule.api.store;

import java.io.Serializable;
import java.util.List;

public interface ListableObjectStore<T extends Serializable> extends ObjectStore<T> {
    void open() throws ObjectStoreException;
    void close() throws ObjectStoreException;
    List<Serializable> allKeys() throws ObjectStoreException;
}
