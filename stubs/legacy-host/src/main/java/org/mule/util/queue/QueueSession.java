// Stand-in for the older-generation host's org.mule.util.queue.QueueSession: called members only.
package org.mule.util.queue;

import javax.transaction.xa.XAResource;
import org.mule.util.xa.ResourceManagerException;

public interface QueueSession extends XAResource {
    Queue getQueue(String name);
    void begin() throws ResourceManagerException;
    void commit() throws ResourceManagerException;
    void rollback() throws ResourceManagerException;
}
