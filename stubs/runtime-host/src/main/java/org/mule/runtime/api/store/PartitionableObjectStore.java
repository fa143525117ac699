// Stand-in for the runtime host's object store split into named partitions.
package org.mule.runtime.api.store;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface PartitionableObjectStore<T extends Serializable> extends ObjectStore<T> {

  boolean contains(String key, String partitionName) throws ObjectStoreException;

  void store(String key, T value, String partitionName) throws ObjectStoreException;

  T retrieve(String key, String partitionName) throws ObjectStoreException;

  T remove(String key, String partitionName) throws ObjectStoreException;

  List<String> allKeys(String partitionName) throws ObjectStoreException;

  Map<String, T> retrieveAll(String partitionName) throws ObjectStoreException;

  List<String> allPartitions() throws ObjectStoreException;

  void open(String partitionName) throws ObjectStoreException;

  void close(String partitionName) throws ObjectStoreException;

  void disposePartition(String partitionName) throws ObjectStoreException;

  void clear(String partitionName) throws ObjectStoreException;
}
