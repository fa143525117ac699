// Stand-in for the older-generation host's org.mule.util.queue.QueueProvider: called members only.
package org.mule.util.queue;

public interface QueueProvider {
    QueueStore getQueue(String name);
    RecoverableQueueStore getRecoveryQueue(String name);
}
