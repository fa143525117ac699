// Stand-in for the older-generation host's org.mule.util.queue.RecoverableQueueStore: called members only.
package org.mule.util.queue;

public interface RecoverableQueueStore extends QueueStore {
}
