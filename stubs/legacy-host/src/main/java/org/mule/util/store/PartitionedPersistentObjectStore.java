// Stand-in for the older-generation host's org.mule.util.store.PartitionedPersistentObjectStore: called members only.
package org.mule.util.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.mule.api.MuleContext;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.PartitionableObjectStore;

/** Partitioned store; this stand-in keeps the partitions in memory (the host writes them under the working directory). */
public class PartitionedPersistentObjectStore<T extends Serializable> implements ListableObjectStore<T>, PartitionableObjectStore<T> {
    public static final String DEFAULT_PARTITION = "DEFAULT_PARTITION";
    private final Map<String, InMemoryObjectStore<T>> partitions = new ConcurrentHashMap<>();
    /**
     * The context is ignored here.
     */
    public PartitionedPersistentObjectStore(MuleContext context) { }
    private InMemoryObjectStore<T> partition(String name) { return partitions.computeIfAbsent(name, k -> new InMemoryObjectStore<>()); }
    public boolean contains(Serializable key, String partitionName) { return partition(partitionName).contains(key); }
    public void store(Serializable key, T value, String partitionName) throws ObjectStoreException { partition(partitionName).store(key, value); }
    public T retrieve(Serializable key, String partitionName) throws ObjectStoreException { return partition(partitionName).retrieve(key); }
    public T remove(Serializable key, String partitionName) throws ObjectStoreException { return partition(partitionName).remove(key); }
    public List<Serializable> allKeys(String partitionName) { return partition(partitionName).allKeys(); }
    public List<String> allPartitions() { return new ArrayList<>(partitions.keySet()); }
    public void open(String partitionName) { partition(partitionName); }
    public void close(String partitionName) { }
    public void disposePartition(String partitionName) { partitions.remove(partitionName); }
    public void clear(String partitionName) { partition(partitionName).clear(); }
    public boolean contains(Serializable key) { return contains(key, DEFAULT_PARTITION); }
    public void store(Serializable key, T value) throws ObjectStoreException { store(key, value, DEFAULT_PARTITION); }
    public T retrieve(Serializable key) throws ObjectStoreException { return retrieve(key, DEFAULT_PARTITION); }
    public T remove(Serializable key) throws ObjectStoreException { return remove(key, DEFAULT_PARTITION); }
    /**
     * This reports persistent, yet every partition is held in memory and is gone when the process
     * ends.
     */
    public boolean isPersistent() { return true; }
    public void clear() { clear(DEFAULT_PARTITION); }
    public void open() { open(DEFAULT_PARTITION); }
    public void close() { }
    public List<Serializable> allKeys() { return allKeys(DEFAULT_PARTITION); }
}
