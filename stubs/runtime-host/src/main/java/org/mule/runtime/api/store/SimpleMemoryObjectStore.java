// Stand-in for the runtime host type org.mule.runtime.api.store.SimpleMemoryObjectStore: called members only.
package org.mule.runtime.api.store;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
/** Stand-in for the host's in-memory object store: a map that stores, without expiry. */
public class SimpleMemoryObjectStore<T extends Serializable> implements ObjectStore<T> {
  private final Map<String, T> map = new ConcurrentHashMap<>();
  @Override public boolean contains(String key) { return map.containsKey(key); }
  @Override public void store(String key, T value) throws ObjectStoreException {
    if (map.putIfAbsent(key, value) != null) {
      throw new ObjectAlreadyExistsException(createStaticMessage("Key already exists: " + key));
    }
  }
  @Override public T retrieve(String key) throws ObjectStoreException {
    T value = map.get(key);
    if (value == null) {
      throw new ObjectDoesNotExistException(createStaticMessage("No value for key: " + key));
    }
    return value;
  }
  @Override public T remove(String key) throws ObjectStoreException {
    T value = map.remove(key);
    if (value == null) {
      throw new ObjectDoesNotExistException(createStaticMessage("No value for key: " + key));
    }
    return value;
  }
  @Override public boolean isPersistent() { return false; }
  @Override public void clear() { map.clear(); }
  @Override public List<String> allKeys() { return new ArrayList<>(map.keySet()); }
}
