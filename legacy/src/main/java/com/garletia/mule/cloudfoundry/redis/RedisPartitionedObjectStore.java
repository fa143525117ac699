package com.garletia.mule.cloudfoundry.redis;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.NotImplementedException;
import org.mule.api.store.ObjectStoreException;
import org.mule.api.store.PartitionableObjectStore;

import redis.clients.jedis.Jedis;

/**
 * Partitions are emulated by prefixing keys in the same Redis keyspace, so partitions share one
 * server and one pool.
 */
public class RedisPartitionedObjectStore<T extends Serializable> extends RedisObjectStore<T> implements PartitionableObjectStore<T>  {

	private final Set<String> openPartitions = ConcurrentHashMap.newKeySet();

    @Override
	public boolean contains(Serializable key, String partitionName) throws ObjectStoreException {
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
	 * Deletes only the keys under this partition's prefix; the other partitions and the rest of the
	 * database are kept. Pattern characters in the partition name are escaped to match it alone.
	 */
	@Override
	public void clear(String partitionName) throws ObjectStoreException {
		Jedis jedis = null;
		try {
			jedis = jedisPool.getResource();
			Set<String> keys = jedis.keys(getPartitionKey("*", partitionName.replaceAll("[*?\\[\\]\\\\]", "\\\\$0")));
			if (!keys.isEmpty()) {
				jedis.del(keys.toArray(new String[keys.size()]));
			}
		} catch (Exception e) {
			throw new ObjectStoreException(e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
	}

    /**
     * Example: partition "p1" and key 42 give the key "p1:42". A key containing ':' can collide
     * across partitions, e.g. partition "a" with key "b:c" and partition "a:b" with key "c".
     */
    private String getPartitionKey( Serializable key, String partitionName ) {
		return partitionName + ":" + key.toString();
	}

	/**
	 * There is a single shared pool, so opening any partition opens the store for all partitions,
	 * and the pool is closed with the last open partition.
	 */
	@Override
	public synchronized void open(String partitionName) throws ObjectStoreException {
		openPartitions.add(partitionName);
		super.open();
	}

	@Override
	public synchronized void close(String partitionName) throws ObjectStoreException {
		openPartitions.remove(partitionName);
		if (openPartitions.isEmpty()) {
			super.close();
		}
	}
}
