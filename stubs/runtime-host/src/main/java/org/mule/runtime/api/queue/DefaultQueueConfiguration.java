// Stand-in for the runtime host's queue settings under their API name: capacity (0 is unbounded) and persistence.
package org.mule.runtime.api.queue;

public class DefaultQueueConfiguration extends org.mule.runtime.core.api.util.queue.DefaultQueueConfiguration {

  public DefaultQueueConfiguration() {}

  public DefaultQueueConfiguration(int capacity, boolean persistent) {
    super(capacity, persistent);
  }
}
