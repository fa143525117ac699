package com.garletia.mule.runtime.module.cluster.api.map;

/**
 * Listens to the changes of a {@link ClusterMap} made on any node.
 */
public interface EntryListener<K, V> {

  /**
   * Receives changes from every node, this one included. EntryEvent.isLocalMember tells them
   * apart.
   */
  void entryAdded(EntryEvent<K, V> event);

  void entryUpdated(EntryEvent<K, V> event);

  void entryRemoved(EntryEvent<K, V> event);
}
