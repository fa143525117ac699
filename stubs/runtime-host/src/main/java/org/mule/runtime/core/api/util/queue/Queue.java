// Stand-in for the runtime host's core queue: the session queue that can also be disposed.
package org.mule.runtime.core.api.util.queue;

import org.mule.runtime.api.exception.MuleException;

public interface Queue extends org.mule.runtime.api.queue.Queue {

  void dispose() throws MuleException, InterruptedException;
}
