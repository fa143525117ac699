// Stand-in for the runtime host's queue manager.
package org.mule.runtime.api.queue;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;

public interface QueueManager extends Startable, Stoppable {

  QueueSession getQueueSession();
}
