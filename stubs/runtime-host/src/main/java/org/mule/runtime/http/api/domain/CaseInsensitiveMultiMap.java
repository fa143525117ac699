// Stand-in for the HTTP service's case-insensitive multi-valued map (header maps): called members only.
package org.mule.runtime.http.api.domain;

import org.mule.runtime.api.util.MultiMap;

public class CaseInsensitiveMultiMap extends MultiMap<String, String> {

  public CaseInsensitiveMultiMap() {
  }

  /** A copy of the given map; keys that differ only in case end up under one key. */
  public CaseInsensitiveMultiMap(MultiMap<String, String> other) {
    if (other != null) {
      for (String key : other.keySet()) {
        other.getAll(key).forEach(value -> put(key, value));
      }
    }
  }

  private Object existing(Object key) {
    for (String current : keySet()) {
      if (current.equalsIgnoreCase(String.valueOf(key))) {
        return current;
      }
    }
    return key;
  }

  @Override
  public String put(String key, String value) {
    return super.put((String) existing(key), value);
  }

  @Override
  public String get(Object key) {
    return super.get(existing(key));
  }

  @Override
  public boolean containsKey(Object key) {
    return super.containsKey(existing(key));
  }

  @Override
  public java.util.List<String> getAll(String key) {
    return super.getAll((String) existing(key));
  }
}
