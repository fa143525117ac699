package com.garletia.mule.runtime.module.cluster.internal.map;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.map.IMap;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterRuntimeException;
import com.garletia.mule.runtime.module.cluster.api.map.ClusterMap;
import com.garletia.mule.runtime.module.cluster.api.map.EntryListener;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * {@link ClusterMap} over a Hazelcast map.
 */
public class HazelcastClusterMap<K, V> implements ClusterMap<K, V> {

  private final IMap<K, V> map;

  public HazelcastClusterMap(IMap<K, V> map) {
    this.map = map;
  }

  @Override
  public int size() {
    return call("size", map::size);
  }

  @Override
  public boolean isEmpty() {
    return call("isEmpty", map::isEmpty);
  }

  @Override
  public boolean containsKey(K key) {
    return call("containsKey", () -> map.containsKey(key));
  }

  @Override
  public boolean containsValue(V value) {
    return call("containsValue", () -> map.containsValue(value));
  }

  @Override
  public V get(K key) {
    return call("get", () -> map.get(key));
  }

  @Override
  public V put(K key, V value) {
    return call("put", () -> map.put(key, value));
  }

  @Override
  public V remove(K key) {
    return call("remove", () -> map.remove(key));
  }

  @Override
  public V putIfAbsent(K key, V value) {
    return call("putIfAbsent", () -> map.putIfAbsent(key, value));
  }

  @Override
  public V replace(K key, V value) {
    return call("replace", () -> map.replace(key, value));
  }

  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    return call("replace", () -> map.replace(key, oldValue, newValue));
  }

  @Override
  public Set<K> keySet() {
    // The returned collections come straight from the Hazelcast map; exceptions raised while using
    // them later are not translated.
    return call("keySet", map::keySet);
  }

  @Override
  public Collection<V> values() {
    return call("values", map::values);
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return call("entrySet", map::entrySet);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> entries) {
    // Returns null only to fit the Supplier that call expects.
    call("putAll", () -> {
      map.putAll(entries);
      return null;
    });
  }

  @Override
  public void clear() {
    call("clear", () -> {
      map.clear();
      return null;
    });
  }

  @Override
  public UUID addEntryListener(EntryListener<K, V> listener) {
    // includeValue is true so the listener sees the values of the entries.
    return call("addEntryListener", () -> map.addEntryListener(new EventListenerWrapper<>(listener), true));
  }

  @Override
  public boolean removeEntryListener(UUID registrationId) {
    // The id is the one returned by addEntryListener.
    return call("removeEntryListener", () -> map.removeEntryListener(registrationId));
  }

  /**
   * Every operation passes through here. Quorum failures become ClusterQuorumException and other
   * Hazelcast failures become ClusterRuntimeException, both with "Error on " plus the operation
   * name. Other exceptions pass unchanged.
   */
  private <T> T call(String operation, Supplier<T> call) {
    try {
      return call.get();
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException("Error on " + operation, qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException("Error on " + operation, he);
    }
  }
}
