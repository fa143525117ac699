// Stand-in for the older-generation host's org.mule.api.store.ObjectStoreManager: called members only.
package org.mule.api.store;

import java.io.Serializable;

public interface ObjectStoreManager {
    <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name);
    <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name, boolean isPersistent);
    void disposeStore(ObjectStore<? extends Serializable> store) throws ObjectStoreException;
}
