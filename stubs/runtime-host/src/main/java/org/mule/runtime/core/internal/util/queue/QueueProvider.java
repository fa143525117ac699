// Stand-in for the runtime host's source of queue storage by name.
package org.mule.runtime.core.internal.util.queue;

public interface QueueProvider {

  QueueStore getQueue(String name);

  RecoverableQueueStore getRecoveryQueue(String name);
}
