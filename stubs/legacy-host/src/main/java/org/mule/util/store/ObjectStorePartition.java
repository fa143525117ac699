// Stand-in for the older-generation host's org.mule.util.store.ObjectStorePartition: called members only.
package org.mule.util.store;

import java.io.Serializable;
import java.util.List;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.PartitionableObjectStore;

/** One named partition of a partitionable store, seen as a store of its own. */
public class ObjectStorePartition<T extends Serializable> implements ListableObjectStore<T> {
    private final String partitionName;
    private final PartitionableObjectStore<T> partitionedObjectStore;
    public ObjectStorePartition(String partitionName, PartitionableObjectStore<T> partitionedObjectStore) {
        this.partitionName = partitionName; this.partitionedObjectStore = partitionedObjectStore;
    }
    public String getPartitionName() { return partitionName; }
    public PartitionableObjectStore<T> getBaseStore() { return partitionedObjectStore; }
    public boolean contains(Serializable key) throws ObjectStoreException { return partitionedObjectStore.contains(key, partitionName); }
    public void store(Serializable key, T value) throws ObjectStoreException { partitionedObjectStore.store(key, value, partitionName); }
    public T retrieve(Serializable key) throws ObjectStoreException { return partitionedObjectStore.retrieve(key, partitionName); }
    public T remove(Serializable key) throws ObjectStoreException { return partitionedObjectStore.remove(key, partitionName); }
    public boolean isPersistent() { return partitionedObjectStore.isPersistent(); }
    public void clear() throws ObjectStoreException { partitionedObjectStore.clear(partitionName); }
    public void open() throws ObjectStoreException { partitionedObjectStore.open(partitionName); }
    public void close() throws ObjectStoreException { partitionedObjectStore.close(partitionName); }
    public List<Serializable> allKeys() throws ObjectStoreException { return partitionedObjectStore.allKeys(partitionName); }
}
