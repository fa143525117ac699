// Stand-in for the runtime host's multi-valued map: called members only.
package org.mule.runtime.api.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {

  private final Map<K, List<V>> values = new LinkedHashMap<>();

  public V put(K key, V value) {
    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    return value;
  }

  public V get(K key) {
    List<V> all = values.get(key);
    return all == null || all.isEmpty() ? null : all.get(0);
  }

  public List<V> getAll(K key) {
    return values.getOrDefault(key, new ArrayList<>());
  }

  public Set<K> keySet() {
    return values.keySet();
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  public static class StringMultiMap extends MultiMap<String, String> {
  }
}
