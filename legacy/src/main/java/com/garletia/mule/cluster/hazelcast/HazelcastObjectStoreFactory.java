/*
 * Plugs Hazelcast-backed object stores into Mule's default store factory. Every object store
 * variant (in-memory, persistent, user and transient user) gets a new HazelcastObjectStore on the
 * manager's instance. Each store is registered so that the manager's dispose closes it. Queue
 * stores are not supported and throw NotImplementedException.
 */
package com.garletia.mule.cluster.hazelcast;

import java.io.Serializable;

import org.apache.commons.lang.NotImplementedException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.QueueStore;
import org.mule.util.store.DefaultObjectStoreFactory;

public class HazelcastObjectStoreFactory implements DefaultObjectStoreFactory {

    private final HazelcastManager mgr;

    public HazelcastObjectStoreFactory(HazelcastManager mgr)
    {
        this.mgr = mgr;
    }

    @Override
    public ObjectStore<Serializable> createDefaultInMemoryObjectStore() {
        return createObjectStore();
    }

    @Override
    public ObjectStore<Serializable> createDefaultPersistentObjectStore() {
        return createObjectStore();
    }

    @Override
    public QueueStore<Serializable> createDefaultInMemoryQueueStore() {
        throw new NotImplementedException();
    }

    @Override
    public QueueStore<Serializable> createDefaultPersistentQueueStore()
    {
        throw new NotImplementedException();
    }

    @Override
    public ObjectStore<Serializable> createDefaultUserObjectStore() {
        return createObjectStore();
    }

    @Override
    public ObjectStore<Serializable> createDefaultUserTransientObjectStore() {
        return createObjectStore();
    }

    /**
     * Each call makes a separate store object. Which Hazelcast maps it uses is settled later by
     * setMuleContext from the Mule configuration id, so stores of one application end up on the
     * same maps.
     */
    private HazelcastObjectStore<Serializable> createObjectStore()
    {
        HazelcastObjectStore<Serializable> store = new HazelcastObjectStore<Serializable>(mgr.getHazelcastInstance());
        mgr.registerObjectStore(store);
        return store;
    }
}
