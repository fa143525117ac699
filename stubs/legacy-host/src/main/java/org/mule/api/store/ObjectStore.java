// Stand-in for the older-generation host's org.mule.api.store.ObjectStore: called members only.
package org.mule.api.store;

import java.io.Serializable;

public interface ObjectStore<T extends Serializable> {
    boolean contains(Serializable key) throws ObjectStoreException;
    void store(Serializable key, T value) throws ObjectStoreException;
    T retrieve(Serializable key) throws ObjectStoreException;
    T remove(Serializable key) throws ObjectStoreException;
    boolean isPersistent();
    void clear() throws ObjectStoreException;
}
