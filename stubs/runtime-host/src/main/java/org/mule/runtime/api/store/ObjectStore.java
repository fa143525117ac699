// Stand-in for the runtime host type org.mule.runtime.api.store.ObjectStore: called members only.
package org.mule.runtime.api.store;

import java.io.Serializable;
import java.util.List;
public interface ObjectStore<T extends Serializable> {
  boolean contains(String key) throws ObjectStoreException;
  void store(String key, T value) throws ObjectStoreException;
  T retrieve(String key) throws ObjectStoreException;
  T remove(String key) throws ObjectStoreException;
  boolean isPersistent();
  void clear() throws ObjectStoreException;
  List<String> allKeys() throws ObjectStoreException;
}
