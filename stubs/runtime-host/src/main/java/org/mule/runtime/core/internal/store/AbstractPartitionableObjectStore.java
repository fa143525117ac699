// Stand-in for the runtime host's base of partitioned object stores: the keyed calls go to the do* methods.
package org.mule.runtime.core.internal.store;

import java.io.Serializable;

import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.PartitionableObjectStore;

public abstract class AbstractPartitionableObjectStore<T extends Serializable> implements PartitionableObjectStore<T> {

  @Override
  public boolean contains(String key, String partitionName) throws ObjectStoreException {
    return doContains(key, partitionName);
  }

  @Override
  public void store(String key, T value, String partitionName) throws ObjectStoreException {
    doStore(key, value, partitionName);
  }

  @Override
  public T retrieve(String key, String partitionName) throws ObjectStoreException {
    return doRetrieve(key, partitionName);
  }

  @Override
  public T remove(String key, String partitionName) throws ObjectStoreException {
    return doRemove(key, partitionName);
  }

  protected abstract boolean doContains(String key, String partitionName) throws ObjectStoreException;

  protected abstract void doStore(String key, T value, String partitionName) throws ObjectStoreException;

  protected abstract T doRetrieve(String key, String partitionName) throws ObjectStoreException;

  protected abstract T doRemove(String key, String partitionName) throws ObjectStoreException;
}
