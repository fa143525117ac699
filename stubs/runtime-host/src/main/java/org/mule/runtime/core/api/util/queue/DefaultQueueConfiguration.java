// Stand-in for the runtime host's queue settings: capacity (0 is unbounded) and persistence.
package org.mule.runtime.core.api.util.queue;

public class DefaultQueueConfiguration implements QueueConfiguration {

  private final int capacity;
  private final boolean persistent;

  public DefaultQueueConfiguration() {
    this(0, false);
  }

  public DefaultQueueConfiguration(int capacity, boolean persistent) {
    this.capacity = capacity;
    this.persistent = persistent;
  }

  @Override
  public int getCapacity() {
    return capacity;
  }

  @Override
  public boolean isPersistent() {
    return persistent;
  }
}
