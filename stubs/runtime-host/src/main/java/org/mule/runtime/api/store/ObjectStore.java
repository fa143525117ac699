// Stand-in for the runtime host's object store contract.
package org.mule.runtime.api.store;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ObjectStore<T extends Serializable> {

  boolean contains(String key) throws ObjectStoreException;

  void store(String key, T value) throws ObjectStoreException;

  T retrieve(String key) throws ObjectStoreException;

  T remove(String key) throws ObjectStoreException;

  boolean isPersistent();

  default boolean isDistributed() {
    return false;
  }

  void clear() throws ObjectStoreException;

  void open() throws ObjectStoreException;

  void close() throws ObjectStoreException;

  List<String> allKeys() throws ObjectStoreException;

  Map<String, T> retrieveAll() throws ObjectStoreException;
}
