// Stand-in for the runtime host's core queue session.
package org.mule.runtime.core.api.util.queue;

public interface QueueSession extends org.mule.runtime.api.queue.QueueSession {
}
