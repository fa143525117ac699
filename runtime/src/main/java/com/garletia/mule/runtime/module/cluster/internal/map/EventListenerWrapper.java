/*
 * Adapts Hazelcast entry listener callbacks to the module's own EntryListener. Each added, updated
 * or removed Hazelcast event is passed to the wrapped delegate's matching method, after being
 * wrapped in the module's event type.
 */
package com.garletia.mule.runtime.module.cluster.internal.map;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.garletia.mule.runtime.module.cluster.api.map.EntryListener;

class EventListenerWrapper<K, V> implements EntryAddedListener<K, V>, EntryUpdatedListener<K, V>, EntryRemovedListener<K, V> {

  private final EntryListener<K, V> delegate;

  EventListenerWrapper(EntryListener<K, V> delegate) {
    this.delegate = delegate;
  }

  @Override
  public void entryAdded(EntryEvent<K, V> event) {
    delegate.entryAdded(wrapEvent(event));
  }

  @Override
  public void entryRemoved(EntryEvent<K, V> event) {
    delegate.entryRemoved(wrapEvent(event));
  }

  @Override
  public void entryUpdated(EntryEvent<K, V> event) {
    delegate.entryUpdated(wrapEvent(event));
  }

  /**
   * Only creates an EventEntryWrapper around the Hazelcast event; nothing is copied or resolved
   * here.
   */
  private static <T, U> com.garletia.mule.runtime.module.cluster.api.map.EntryEvent<T, U> wrapEvent(EntryEvent<T, U> hzEvent) {
    return new EventEntryWrapper<>(hzEvent);
  }
}
