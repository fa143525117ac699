// Stand-in for the runtime host type org.mule.runtime.core.internal.util.store.MonitoredObjectStoreWrapper: called members only.
package org.mule.runtime.core.internal.util.store;

import java.io.Serializable;
public class MonitoredObjectStoreWrapper {
  /** An entry with the time it was stored. */
  public static class StoredObject<T> implements Serializable {
    private final T item;
    private final Long timestamp;
    private final String key;
    public StoredObject(T item, Long timestamp, String key) { this.item = item; this.timestamp = timestamp; this.key = key; }
    public T getItem() { return item; }
    public Long getTimestamp() { return timestamp; }
    public String getKey() { return key; }
  }
}
