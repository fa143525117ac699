// Stand-in for the runtime host type org.mule.runtime.api.store.ObjectStore: called members only.
package org.mule.runtime.api.store;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
public interface ObjectStore<T extends Serializable> {
  boolean contains(String key) throws ObjectStoreException;
  void store(String key, T value) throws ObjectStoreException;
  T retrieve(String key) throws ObjectStoreException;
  T remove(String key) throws ObjectStoreException;
  boolean isPersistent();
  default boolean isDistributed() { return false; }
  void clear() throws ObjectStoreException;
  default void open() throws ObjectStoreException {}
  default void close() throws ObjectStoreException {}
  List<String> allKeys() throws ObjectStoreException;
  default Map<String, T> retrieveAll() throws ObjectStoreException {
    Map<String, T> all = new LinkedHashMap<>();
    for (String key : allKeys()) {
      all.put(key, retrieve(key));
    }
    return all;
  }
}
