// Stand-in for the runtime host type org.mule.runtime.core.api.util.CaseInsensitiveHashMap: called members only.
package org.mule.runtime.core.api.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
/** A map whose String keys match regardless of case; keeps the case the key was first put with. */
public class CaseInsensitiveHashMap<K, V> extends AbstractMap<K, V> implements Serializable {
  private final LinkedHashMap<Object, K> keys = new LinkedHashMap<>();
  private final LinkedHashMap<K, V> entries = new LinkedHashMap<>();
  public CaseInsensitiveHashMap() {}
  public CaseInsensitiveHashMap(Map<? extends K, ? extends V> map) { putAll(map); }
  public static <K, V> CaseInsensitiveHashMap<K, V> emptyCaseInsensitiveMap() { return new CaseInsensitiveHashMap<>(); }
  private static Object fold(Object key) { return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : key; }
  @Override public V put(K key, V value) {
    K existing = keys.putIfAbsent(fold(key), key);
    return entries.put(existing == null ? key : existing, value);
  }
  @Override public V get(Object key) { K k = keys.get(fold(key)); return k == null ? null : entries.get(k); }
  @Override public boolean containsKey(Object key) { return keys.containsKey(fold(key)); }
  @Override public V remove(Object key) { K k = keys.remove(fold(key)); return k == null ? null : entries.remove(k); }
  @Override public void clear() { keys.clear(); entries.clear(); }
  /** A snapshot of the entries, each a plain serializable pair. */
  @Override public Set<Entry<K, V>> entrySet() {
    Set<Entry<K, V>> set = new java.util.LinkedHashSet<>();
    entries.forEach((k, v) -> set.add(new MapEntry<>(k, v)));
    return Collections.unmodifiableSet(set);
  }
  static final class MapEntry<K, V> implements Entry<K, V>, Serializable {
    private final K key;
    private final V value;
    MapEntry(K key, V value) { this.key = key; this.value = value; }
    @Override public K getKey() { return key; }
    @Override public V getValue() { return value; }
    @Override public V setValue(V value) { throw new UnsupportedOperationException(); }
    @Override public boolean equals(Object o) {
      return o instanceof Entry && java.util.Objects.equals(key, ((Entry<?, ?>) o).getKey()) && java.util.Objects.equals(value, ((Entry<?, ?>) o).getValue());
    }
    @Override public int hashCode() { return java.util.Objects.hashCode(key) ^ java.util.Objects.hashCode(value); }
  }
  public CaseInsensitiveHashMap<K, V> copy() { return new CaseInsensitiveHashMap<>(this); }
}
