// Stand-in for the older-generation host's org.mule.util.xa.AbstractTransactionContext: called members only.
package org.mule.util.xa;

/** A resource's transaction: commit and rollback done once by the subclass. */
public abstract class AbstractTransactionContext {
    protected int timeout;
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public abstract void doCommit() throws ResourceManagerException;
    public abstract void doRollback() throws ResourceManagerException;
}
