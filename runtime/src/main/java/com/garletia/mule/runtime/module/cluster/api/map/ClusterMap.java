package com.garletia.mule.runtime.module.cluster.api.map;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A map shared by every node of the cluster. Failures of the cluster surface as ClusterQuorumException (quorum lost)
 * or ClusterRuntimeException.
 */
public interface ClusterMap<K, V> {

  int size();

  boolean isEmpty();

  boolean containsKey(K key);

  boolean containsValue(V value);

  V get(K key);

  V put(K key, V value);

  V remove(K key);

  V putIfAbsent(K key, V value);

  V replace(K key, V value);

  boolean replace(K key, V oldValue, V newValue);

  Set<K> keySet();

  Collection<V> values();

  Set<Map.Entry<K, V>> entrySet();

  void putAll(Map<? extends K, ? extends V> entries);

  void clear();

  /**
   * @return the id to remove the listener with
   */
  UUID addEntryListener(EntryListener<K, V> listener);

  /**
   * Takes the id that addEntryListener returned for the listener to drop.
   */
  boolean removeEntryListener(UUID registrationId);
}
