// Stand-in for the runtime host's core view of queue settings.
package org.mule.runtime.core.api.util.queue;

public interface QueueConfiguration extends org.mule.runtime.api.queue.QueueConfiguration {
}
