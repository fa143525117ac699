/*
 * Adds partitions to the memcached store by prefixing each key with its partition name and a
 * colon, all in one memcached keyspace with one shared client. Open partition names are tracked so
 * the client stays up until the last one closes. Listing keys, listing partitions and disposing a
 * partition are not supported.
 */
package com.garletia.mule.cloudfoundry.memcached;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.NotImplementedException;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.PartitionableObjectStore;

public class MemcachedPartitionedObjectStore<T extends Serializable> extends MemcachedObjectStore<T> implements PartitionableObjectStore<T> {

    /**
     * Names of partitions opened and not yet closed; updated only inside the synchronized open and
     * close.
     */
    private final Set<String> openPartitions = ConcurrentHashMap.newKeySet();

    public MemcachedPartitionedObjectStore() {
    }

    public boolean contains(Serializable key, String partitionName) throws ObjectStoreException {
        return super.contains(getPartitionKey(key, partitionName));
    }

    public void store(Serializable key, T value, String partitionName) throws ObjectStoreException {
        super.store(getPartitionKey(key, partitionName), value);
    }

    public T retrieve(Serializable key, String partitionName) throws ObjectStoreException {
        return super.retrieve(getPartitionKey(key, partitionName));
    }

    public T remove(Serializable key, String partitionName) throws ObjectStoreException {
        return super.remove(getPartitionKey(key, partitionName));
    }

    public List<Serializable> allKeys(String partitionName) throws ObjectStoreException {
        throw new ObjectStoreException(new NotImplementedException());
    }

    public List<String> allPartitions() throws ObjectStoreException {
        throw new ObjectStoreException(new NotImplementedException());
    }

    public void disposePartition(String partitionName) throws ObjectStoreException {
        throw new ObjectStoreException(new NotImplementedException());
    }

    /**
     * Ignores the partition name: the inherited clear flushes the whole server, removing every
     * partition's entries.
     */
    public void clear(String partitionName) throws ObjectStoreException {
        super.clear();
    }
    
    private String getPartitionKey(Serializable key, String partitionName) {
        // For example, partition "sessions" and key 42 give "sessions:42".
        return partitionName + ":" + key.toString();
    }

    public synchronized void open(String partitionName) throws ObjectStoreException {
        // Partitions share one client, so opening any partition opens it for them all; the client
        // is closed with the last open partition.
        openPartitions.add(partitionName);
        super.open();
    }

    public synchronized void close(String partitionName) throws ObjectStoreException {
        // Closing a name that was never opened still shuts the client when no partitions remain
        // open.
        openPartitions.remove(partitionName);
        if (openPartitions.isEmpty()) {
            super.close();
        }
    }
}
