/*
 * Supplies the runtime's default object stores from the cluster. Requests for an in-memory store
 * and for a persistent store both produce a new Hazelcast-backed store, which is registered with
 * the cluster manager before it is returned.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import java.io.Serializable;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.core.internal.util.store.DefaultObjectStoreFactory;

public class HazelcastObjectStoreFactory implements DefaultObjectStoreFactory {

  /**
   * Cluster manager that provides the Hazelcast instance and tracks each store this factory
   * creates.
   */
  private final HazelcastClusterManager mgr;

  public HazelcastObjectStoreFactory(HazelcastClusterManager mgr) {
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

  /**
   * Each call builds a separate store. Registration happens before the return, so the manager
   * already holds the store when the caller receives it.
   */
  private HazelcastObjectStore<Serializable> createObjectStore() {
    HazelcastObjectStore<Serializable> store = new HazelcastObjectStore<>(mgr.getHazelcastInstance());
    mgr.registerObjectStore(store);
    return store;
  }
}
