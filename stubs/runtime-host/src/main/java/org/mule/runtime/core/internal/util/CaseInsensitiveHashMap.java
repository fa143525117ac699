// Stand-in for the runtime host type org.mule.runtime.core.internal.util.CaseInsensitiveHashMap: called members only.
package org.mule.runtime.core.internal.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
/** The older, internal case-insensitive map; can give an immutable copy of itself. */
public class CaseInsensitiveHashMap<K, V> extends org.mule.runtime.core.api.util.CaseInsensitiveHashMap<K, V> {
  public CaseInsensitiveHashMap() {}
  public CaseInsensitiveHashMap(Map<? extends K, ? extends V> map) { super(map); }
  public CaseInsensitiveHashMap<K, V> toImmutableCaseInsensitiveMap() { return new ImmutableCaseInsensitiveHashMap<>(this); }

  static final class ImmutableCaseInsensitiveHashMap<K, V> extends CaseInsensitiveHashMap<K, V> {
    private boolean sealed;
    ImmutableCaseInsensitiveHashMap(Map<? extends K, ? extends V> map) { super(map); sealed = true; }
    @Override public V put(K key, V value) {
      if (sealed) {
        throw new UnsupportedOperationException("immutable map");
      }
      return super.put(key, value);
    }
    @Override public V remove(Object key) { throw new UnsupportedOperationException("immutable map"); }
    @Override public void clear() { throw new UnsupportedOperationException("immutable map"); }
    @Override public CaseInsensitiveHashMap<K, V> toImmutableCaseInsensitiveMap() { return this; }
  }
}
