// Stand-in for the runtime host's map allowing repeated keys.
package org.mule.runtime.api.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiMap<K, V> extends LinkedHashMap<K, V> {

  private final List<Map.Entry<K, V>> entries = new ArrayList<>();

  @Override
  public V put(K key, V value) {
    entries.add(Map.entry(key, value));
    return super.put(key, value);
  }

  public List<Map.Entry<K, V>> entryList() {
    return new ArrayList<>(entries);
  }
}
