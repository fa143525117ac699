package com.garletia.mule.cloudfoundry.redis;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.PartitionableObjectStore;

/**
 * Partitions are emulated by prefixing keys in the same Redis keyspace, so partitions share one
 * server and one pool.
 */
public class RedisPartitionedObjectStore<T extends Serializable> extends RedisObjectStore<T> implements PartitionableObjectStore<T>  {

    @Override
	public boolean contains(Serializable key, String partitionName) throws ObjectStoreException {
		// Partition methods pass the prefixed key to the inherited methods. Those still work on
		// plain keys in the same keyspace, so plain key "p1:42" is the same entry as key 42 in
		// partition "p1".
		return super.contains(getPartitionKey(key, partitionName));
	}

	@Override
	public void store(Serializable key, T value, String partitionName) throws ObjectStoreException {
		super.store(getPartitionKey(key, partitionName), value);
	}

	@Override
	public T retrieve(Serializable key, String partitionName) throws ObjectStoreException {
		return super.retrieve(getPartitionKey(key, partitionName));
	}

	@Override
	public T remove(Serializable key, String partitionName) throws ObjectStoreException {
		return super.remove(getPartitionKey(key, partitionName));
	}

	/**
	 * Listing keys or partitions and disposing a partition always fail; only per-key operations
	 * and whole-store clear, open and close work.
	 */
	@Override
	public List<Serializable> allKeys(String partitionName) throws ObjectStoreException {
        throw new ObjectStoreException(new NotImplementedException());
    }

	@Override
	public List<String> allPartitions() throws ObjectStoreException {
        throw new ObjectStoreException(new NotImplementedException());
    }

	@Override
	public void disposePartition(String partitionName) throws ObjectStoreException {
        throw new ObjectStoreException(new NotImplementedException());
    }

	/**
	 * Ignores the partition name and flushes the store's whole database, wiping every partition.
	 */
	@Override
	public void clear(String partitionName) throws ObjectStoreException {
		super.clear();
	}

    /**
     * Example: partition "p1" and key 42 give the key "p1:42". A key containing ':' can collide
     * across partitions, e.g. partition "a" with key "b:c" and partition "a:b" with key "c".
     */
    private String getPartitionKey( Serializable key, String partitionName ) {
		return partitionName + ":" + key.toString();
	}

	/**
	 * There is a single shared pool, so opening or closing any partition opens or closes the store
	 * for all partitions.
	 */
	@Override
	public void open(String partitionName) throws ObjectStoreException {
		super.open();
	}

	@Override
	public void close(String partitionName) throws ObjectStoreException {
		// Destroys the shared pool, so every partition needs open() again before it can be used.
		super.close();
	}
}
