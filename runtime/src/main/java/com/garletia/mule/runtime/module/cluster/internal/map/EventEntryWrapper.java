package com.garletia.mule.runtime.module.cluster.internal.map;

import com.hazelcast.core.EntryEvent;

/**
 * Shows a Hazelcast entry event as the module's own {@link com.garletia.mule.runtime.module.cluster.api.map.EntryEvent}.
 */
class EventEntryWrapper<K, V> implements com.garletia.mule.runtime.module.cluster.api.map.EntryEvent<K, V> {

  private final EntryEvent<K, V> event;

  EventEntryWrapper(EntryEvent<K, V> event) {
    this.event = event;
  }

  @Override
  public K getKey() {
    return event.getKey();
  }

  @Override
  public V getValue() {
    return event.getValue();
  }

  @Override
  public V getOldValue() {
    return event.getOldValue();
  }

  @Override
  public boolean isLocalMember() {
    // True when the member where the event originated is this node.
    return event.getMember().localMember();
  }

  @Override
  public String getAddressAsString() {
    // String.valueOf turns a null address into the text "null" instead of throwing.
    return String.valueOf(event.getMember().getAddress());
  }
}
