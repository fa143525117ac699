// Stand-in for the older-generation host's org.mule.api.store.PartitionableObjectStore: called members only.
package org.mule.api.store;

import java.io.Serializable;
import java.util.List;

public interface PartitionableObjectStore<T extends Serializable> extends ObjectStore<T> {
    boolean contains(Serializable key, String partitionName) throws ObjectStoreException;
    void store(Serializable key, T value, String partitionName) throws ObjectStoreException;
    T retrieve(Serializable key, String partitionName) throws ObjectStoreException;
    T remove(Serializable key, String partitionName) throws ObjectStoreException;
    List<Serializable> allKeys(String partitionName) throws ObjectStoreException;
    List<String> allPartitions() throws ObjectStoreException;
    void open(String partitionName) throws ObjectStoreException;
    void close(String partitionName) throws ObjectStoreException;
    void disposePartition(String partitionName) throws ObjectStoreException;
    void clear(String partitionName) throws ObjectStoreException;
}
