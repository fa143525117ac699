// Stand-in for the runtime host's queue storage that survives a restart.
package org.mule.runtime.core.internal.util.queue;

public interface RecoverableQueueStore extends QueueStore {
}
