// Stand-in for the runtime host's core queue session.
package org.mule.runtime.core.api.util.queue;

import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;

public interface QueueSession extends org.mule.runtime.api.queue.QueueSession {

  @Override
  Queue getQueue(String name);

  @Override
  void begin() throws ResourceManagerException;

  @Override
  void commit() throws ResourceManagerException;

  @Override
  void rollback() throws ResourceManagerException;
}
