// Stand-in for the runtime host type org.mule.runtime.core.internal.util.store.PersistentObjectStorePartition: called members only.
package org.mule.runtime.core.internal.util.store;

import java.io.Serializable;
public class PersistentObjectStorePartition {
  /** A key with its value, as written to a partition file. */
  public static class StoreValue<T> implements Serializable {
    private final Serializable key;
    private final T value;
    public StoreValue(Serializable key, T value) { this.key = key; this.value = value; }
    public Serializable getKey() { return key; }
    public T getValue() { return value; }
  }
}
