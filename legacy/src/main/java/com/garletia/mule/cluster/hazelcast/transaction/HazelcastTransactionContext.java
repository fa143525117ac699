/*
 * Wraps a Hazelcast transaction context as a Mule resource-manager transaction context. The
 * constructor begins the Hazelcast transaction at once, and doCommit and doRollback end it. Two
 * flags make each Hazelcast call happen at most once. A failed commit is followed by a rollback
 * attempt that also sets the rollback flag.
 */
package com.garletia.mule.cluster.hazelcast.transaction;

import com.hazelcast.transaction.TransactionContext;

import org.mule.util.xa.AbstractTransactionContext;
import org.mule.util.xa.ResourceManagerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TransactionContext} for the hazelcast transactions
 */
public class HazelcastTransactionContext extends AbstractTransactionContext
{

    private static final Logger logger = LoggerFactory.getLogger(HazelcastTransactionContext.class);

    protected final TransactionContext transactionContext;
    private boolean transactionRollbacked;
    private boolean transactionCommited;

    /**
     * The transaction is begun here, so the object is live from construction.
     */
    HazelcastTransactionContext(TransactionContext transactionContext)
    {
        this.transactionContext = transactionContext;
        this.transactionContext.beginTransaction();
    }

    @Override
    public void doCommit() throws ResourceManagerException
    {
        try
        {
            if (!transactionCommited)
            {
                // The flag is set before the call, so a commit that throws is not tried again by a
                // later doCommit.
                transactionCommited = true;
                this.transactionContext.commitTransaction();
            }
        }
        catch (Exception e)
        {
            try
            {
                // This is marked before the call so that a following doRollback does not roll back
                // again, even if this rollback throws.
                transactionRollbacked = true;
                this.transactionContext.rollbackTransaction();
            }
            catch (Exception e2)
            {
                // A rollback failure is only logged; the caller sees the commit exception thrown
                // below.
                logger.warn("failure during transaction rollback after commit failed: " + e.getMessage());
                if (logger.isDebugEnabled())
                {
                    logger.debug(e2.getMessage(), e2);
                }
            }

            throw new ResourceManagerException(e);
        }
    }

    @Override
    public void doRollback() throws ResourceManagerException
    {
        try
        {
            if (!transactionRollbacked)
            {
                transactionRollbacked = true;
                this.transactionContext.rollbackTransaction();
            }
        }
        catch (Exception e)
        {
            throw new ResourceManagerException(e);
        }
    }

    public TransactionContext getTransactionContext()
    {
        return transactionContext;
    }
}
