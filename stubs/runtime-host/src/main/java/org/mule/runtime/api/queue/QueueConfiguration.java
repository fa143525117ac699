// Stand-in for the runtime host's queue settings.
package org.mule.runtime.api.queue;

public interface QueueConfiguration {

  int getCapacity();

  boolean isPersistent();
}
