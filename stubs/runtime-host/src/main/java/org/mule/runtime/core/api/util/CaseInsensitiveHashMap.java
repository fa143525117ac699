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
  @Override public Set<Entry<K, V>> entrySet() { return Collections.unmodifiableMap(entries).entrySet(); }
  public CaseInsensitiveHashMap<K, V> copy() { return new CaseInsensitiveHashMap<>(this); }
}
