/*
 * Runs queue operations for one Mule queue session inside Hazelcast transactions. These are either
 * local transactions through begin, commit and rollback, or XA branches driven through the
 * XAResource methods, which delegate to the instance's Hazelcast XA resource. Both paths share two
 * fields: the Hazelcast transaction context, and the queue context built on it that
 * getTransactionalContext hands to the base class. begin or start must run before queue work, and
 * commit, rollback, forget and the XA commit clear both fields again. A timeout given to
 * setTransactionTimeout is held until the next start.
 */
package com.garletia.mule.cluster.hazelcast.vm;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionOptions;

import java.util.concurrent.TimeUnit;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.transaction.Transaction;
import org.mule.transaction.TransactionCoordination;
import org.mule.util.queue.AbstractQueueSession;
import org.mule.util.queue.QueueProvider;
import org.mule.util.queue.QueueSession;
import org.mule.util.queue.QueueTransactionContext;
import org.mule.util.xa.ResourceManagerException;

/**
 * Cluster {@link QueueSession}
 */
public class ClusterQueueSession extends AbstractQueueSession implements QueueSession
{
    private transient Log logger = LogFactory.getLog(this.getClass());
	
    private final HazelcastInstance hazelcastInstance;
    private final ClusterQueueNameResolver clusterQueueNameResolver;

    /**
     * Null outside a transaction; set by begin or start.
     */
    private HazelcastQueueTransactionContext queueTransactionContext;
    private TransactionContext transactionContext;
    private Integer xaTransactionTimeout;


    public ClusterQueueSession(HazelcastInstance hazelcastInstance, QueueProvider queueProvider, ClusterQueueNameResolver clusterQueueNameResolver, MuleContext muleContext)
    {
        super(queueProvider, muleContext);
        this.hazelcastInstance = hazelcastInstance;
        this.clusterQueueNameResolver = clusterQueueNameResolver;
    }

    @Override
    protected QueueTransactionContext getTransactionalContext()
    {
        return queueTransactionContext;
    }

    @Override
    public void begin() throws ResourceManagerException
    {
        // Uses a two-phase type with default options; when a Mule transaction is current, its
        // timeout in milliseconds replaces the default.
        TransactionOptions options = TransactionOptions.getDefault().setTransactionType(TransactionOptions.TransactionType.TWO_PHASE);
        Transaction transaction = TransactionCoordination.getInstance().getTransaction();
        if (transaction != null)
        {
            options.setTimeout(transaction.getTimeout(), TimeUnit.MILLISECONDS);
        }

        transactionContext = this.hazelcastInstance.newTransactionContext(options);
        transactionContext.beginTransaction();
        queueTransactionContext = new HazelcastQueueTransactionContext(transactionContext, clusterQueueNameResolver, getMuleContext().getObjectSerializer());
    }

    @Override
    public void commit() throws ResourceManagerException
    {
        transactionContext.commitTransaction();

        // Clearing both fields makes getTransactionalContext return null until the next begin or
        // start.
        transactionContext = null;
        queueTransactionContext = null;
    }

    @Override
    public void rollback() throws ResourceManagerException
    {
        transactionContext.rollbackTransaction();

        transactionContext = null;
        queueTransactionContext = null;
    }

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException
    {
      try {
	        // With no queue context this session did not start the branch, as after recover; the
	        // commit still goes to the XA resource, and the session then takes up its current
	        // transaction context.
	        if (queueTransactionContext == null)
	        {
	            hazelcastInstance.getXAResource().commit(xid, onePhase);
	            this.transactionContext = getXaTransactionContext();
	        }
	        else
	        {
	            hazelcastInstance.getXAResource().commit(xid, onePhase);
	
	            transactionContext = null;
	            queueTransactionContext = null;
	        }
      }
      catch (Exception e)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug(e);
        }
        // Any failure, an XAException included, becomes XA_RBOTHER, so the coordinator treats the
        // branch as rolled back; the cause appears only in debug logging.
        throw new XAException(XAException.XA_RBOTHER);
      }
    }

    @Override
    public void end(Xid xid, int flag) throws XAException
    {
        this.hazelcastInstance.getXAResource().end(xid, flag);
    }

    @Override
    public void forget(Xid xid) throws XAException
    {
        this.hazelcastInstance.getXAResource().forget(xid);

        transactionContext = null;
        queueTransactionContext = null;
    }

    @Override
    public int getTransactionTimeout() throws XAException
    {
        return this.hazelcastInstance.getXAResource().getTransactionTimeout();
    }

    @Override
    public boolean isSameRM(XAResource xaResource) throws XAException
    {
        XAResource resource = xaResource;
        // Unwrapping lets two sessions over the same Hazelcast instance compare as the same
        // resource manager.
        if (resource instanceof ClusterQueueSession)
        {
            resource = ((ClusterQueueSession) resource).hazelcastInstance.getXAResource();
        }

        return hazelcastInstance.getXAResource().isSameRM(resource);
    }

    @Override
    public int prepare(Xid xid) throws XAException
    {
        return this.hazelcastInstance.getXAResource().prepare(xid);
    }

    @Override
    public Xid[] recover(int flag) throws XAException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Recovery called on cluster session with flag "+flag);
        }
        Xid[] recover = this.hazelcastInstance.getXAResource().recover(flag);
        // Recovery takes up the XA resource's current transaction context but leaves the queue
        // context unset.
        this.transactionContext = getXaTransactionContext();
        if (logger.isDebugEnabled())
        {
            // A null result is logged as 0.
            logger.debug(String.format("Cluster queue session recover return %s dangling transactions",recover != null ? recover.length : 0));
        }
        return recover;
    }

    @Override
    public void rollback(Xid xid) throws XAException
    {
        this.hazelcastInstance.getXAResource().rollback(xid);

        transactionContext = null;
        queueTransactionContext = null;
    }

    @Override
    public boolean setTransactionTimeout(int timeout) throws XAException
    {
        // applied to the XA resource on the next start
        this.xaTransactionTimeout = timeout;
        // Any value is accepted without checks.
        return true;
    }

    @Override
    public void start(Xid xid, int flag) throws XAException
    {
        // The pending timeout is applied before start, so this branch runs with it, and then
        // cleared.
        if (xaTransactionTimeout != null)
        {
            this.hazelcastInstance.getXAResource().setTransactionTimeout(xaTransactionTimeout);
            xaTransactionTimeout = null;
        }
        this.hazelcastInstance.getXAResource().start(xid, flag);
        // The queue context wraps the XA resource's transaction context, so queue work between
        // start and end runs in this branch.
        this.transactionContext = getXaTransactionContext();
        queueTransactionContext = new HazelcastQueueTransactionContext(transactionContext, clusterQueueNameResolver, getMuleContext().getObjectSerializer());
    }

    private TransactionContext getXaTransactionContext()
    {
        return this.hazelcastInstance.getXAResource().getTransactionContext();
    }

}
