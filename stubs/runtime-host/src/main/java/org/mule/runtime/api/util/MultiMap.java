// Stand-in for the runtime host's multi-valued map: called members only.
package org.mule.runtime.api.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> extends java.util.AbstractMap<K, V> {

  private final Map<K, List<V>> values = new LinkedHashMap<>();

  public V put(K key, V value) {
    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    return value;
  }

  @Override
  public V get(Object key) {
    List<V> all = values.get(key);
    return all == null || all.isEmpty() ? null : all.get(0);
  }

  public List<V> getAll(K key) {
    // Hands out the live list kept under the key, so changing it changes the map; the host's map
    // returns an unmodifiable list.
    return values.getOrDefault(key, new ArrayList<>());
  }

  @Override
  public boolean containsKey(Object key) {
    return values.containsKey(key);
  }

  public Set<K> keySet() {
    return values.keySet();
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public MultiMap() {
  }

  /** A map holding each entry of the given map. */
  public MultiMap(Map<K, V> entries) {
    entries.forEach(this::put);
  }

  /** A copy holding the same values under the same keys. */
  public MultiMap(MultiMap<K, V> other) {
    other.values.forEach((k, v) -> values.put(k, new ArrayList<>(v)));
  }

  /** How many values the map holds, under all its keys. */
  public int size() {
    int size = 0;
    for (List<V> all : values.values()) {
      size += all.size();
    }
    return size;
  }

  public void clear() {
    values.clear();
  }

  /** Removes one value from under the key; a key left without values goes too. */
  @Override
  public boolean remove(Object key, Object value) {
    List<V> all = values.get(key);
    if (all == null || !all.remove(value)) {
      return false;
    }
    if (all.isEmpty()) {
      values.remove(key);
    }
    return true;
  }

  /** The values of each key, as lists. */
  public Map<K, List<V>> toListValuesMap() {
    Map<K, List<V>> map = new LinkedHashMap<>();
    values.forEach((k, v) -> map.put(k, new ArrayList<>(v)));
    return map;
  }

  /** As a map: each key with its first value. */
  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    Set<Map.Entry<K, V>> entries = new java.util.LinkedHashSet<>();
    values.forEach((k, all) -> entries.add(new java.util.AbstractMap.SimpleImmutableEntry<>(k, all.get(0))));
    return entries;
  }

  /** Every key with each of its values, key after key. */
  public List<Map.Entry<K, V>> entryList() {
    List<Map.Entry<K, V>> list = new ArrayList<>();
    values.forEach((k, all) -> all.forEach(v -> list.add(new java.util.AbstractMap.SimpleImmutableEntry<>(k, v))));
    return list;
  }

  /** Every value, key after key. */
  public List<V> valuesList() {
    List<V> list = new ArrayList<>();
    values.values().forEach(list::addAll);
    return list;
  }

  public MultiMap<K, V> toImmutableMultiMap() {
    // Only put and clear are refused here, so remove still changes the copy; the host's immutable
    // map refuses every change.
    return new MultiMap<>(this) {

      @Override
      public V put(K key, V value) {
        throw new UnsupportedOperationException("Immutable map");
      }

      @Override
      public void clear() {
        throw new UnsupportedOperationException("Immutable map");
      }
    };
  }

  /** An empty map that refuses entries. */
  public static <K, V> MultiMap<K, V> emptyMultiMap() {
    return new MultiMap<K, V>().toImmutableMultiMap();
  }

  public static class StringMultiMap extends MultiMap<String, String> {
  }
}
