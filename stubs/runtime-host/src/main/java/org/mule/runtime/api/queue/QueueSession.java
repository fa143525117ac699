// Stand-in for the runtime host's queue session: queues by name, with local transactions.
package org.mule.runtime.api.queue;

import org.mule.runtime.api.tx.xa.ResourceManagerException;

public interface QueueSession {

  Queue getQueue(String name);

  void begin() throws ResourceManagerException;

  void commit() throws ResourceManagerException;

  void rollback() throws ResourceManagerException;
}
