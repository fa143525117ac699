// Stand-in for the runtime host's QueueProfile.
package org.mule.runtime.core.api.config;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.util.queue.DefaultQueueConfiguration;
import org.mule.runtime.core.api.util.queue.QueueManager;
/** How a queue is kept: its capacity (0 = no limit) and whether it persists. */
public class QueueProfile {
  private final int maxOutstandingMessages;
  private final boolean persistent;
  public QueueProfile(int maxOutstandingMessages, boolean persistent) { this.maxOutstandingMessages = maxOutstandingMessages; this.persistent = persistent; }
  public static QueueProfile newInstancePersistingToDefaultMemoryQueueStore() { return new QueueProfile(0, false); }
  public static QueueProfile newInstanceWithPersistentQueueStore() { return new QueueProfile(0, true); }
  public void configureQueue(String name, QueueManager queueManager) throws InitialisationException {
    queueManager.setQueueConfiguration(name, new DefaultQueueConfiguration(maxOutstandingMessages, persistent));
  }
  public boolean isPersistent() { return persistent; }
}
