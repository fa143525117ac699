/*
 * Stores values in cluster-shared Hazelcast maps and locks, with every name prefixed by the
 * manager's cluster id. Reads and writes need a MapKey, whose map() part picks the distributed map
 * and whose object() part picks the entry within it. Locks accept any Key and are named from the
 * key's hash code. For that reason, lock and unlock must receive keys with equal hash codes to
 * address the same lock.
 */
package com.garletia.mule.throttling.v2.memory.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.throttling.v2.memory.ObservableMemory;
import com.garletia.mule.throttling.v2.memory.access.key.Key;
import com.garletia.mule.throttling.v2.memory.access.key.MapKey;
import com.garletia.mule.throttling.v2.memory.access.observer.MemoryOperationsObserver;

import java.io.Serializable;

public class HazelcastMemory extends ObservableMemory {

    private final HazelcastInstance hazelcast;
    private final String clusterId;

    public HazelcastMemory(HazelcastManager manager, MemoryOperationsObserver... memoryOperationsObservers) {
        super(memoryOperationsObservers);
        hazelcast = manager.getHazelcastInstance();
        clusterId = manager.getClusterId();
    }

    @Override
    protected void observedLock(Key key) {
        // The lock name is clusterId_ plus the decimal hash code. For example, SingleKey("abc") in
        // cluster c1 gives c1_96354, and keys with equal hash codes share a lock.
        hazelcast.getLock(clusterKey(hashCode(key))).lock();
    }

    @Override @SuppressWarnings("unchecked")
    protected <T> T observedGet(Key getKey) {
        MapKey key = castIfValid(getKey);
        // MapKey("alg","x") in cluster c1 reads entry x from map c1_alg; a missing entry yields
        // null.
        return (T) hazelcast.getMap(clusterKey(key.map())).get(key.object());
    }

    @Override @SuppressWarnings("unchecked")
    protected void observedPut(Key putKey, Serializable object) {
        MapKey key = castIfValid(putKey);
        hazelcast.getMap(clusterKey(key.map())).put(key.object(), object);
    }

    @Override
    protected void observerUnlock(Key key) {
        hazelcast.getLock(clusterKey(hashCode(key))).unlock();
    }

    protected MapKey castIfValid(Key key) {
        if(!(key instanceof MapKey)) {
            throw new RuntimeException("An " + MapKey.class.getName()
                    + " is required for Hazelcast map, but obtained: " + key.getClass().getName() + " - " + key);
        }
        return (MapKey) key;
    }

    private String hashCode(Key key) {
        return Integer.toString(key.hashCode());
    }

    private String clusterKey(String suffix) {
        return clusterId + "_" + suffix;
    }
}
