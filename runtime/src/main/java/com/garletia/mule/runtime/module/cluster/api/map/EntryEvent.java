package com.garletia.mule.runtime.module.cluster.api.map;

/**
 * A change of one entry of a {@link ClusterMap}.
 */
public interface EntryEvent<K, V> {

  K getKey();

  V getValue();

  V getOldValue();

  /**
   * @return whether the change was made on this node
   */
  boolean isLocalMember();

  /**
   * @return the address of the node that made the change
   */
  String getAddressAsString();
}
