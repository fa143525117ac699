/*
 * Queue session for the cluster queues that runs both local and XA transactions through Hazelcast.
 * begin creates a two-phase Hazelcast TransactionContext, timed by the Mule transaction in
 * progress if there is one, and wraps it in a HazelcastQueueTransactionContext that
 * getTransactionalContext returns. commit or rollback ends that transaction and clears both
 * fields. The XA methods forward to the Hazelcast instance's XAResource: start binds the
 * resource's transaction context and a fresh queue context, while commit, rollback and forget
 * clear them. A timeout given to setTransactionTimeout is held and handed to Hazelcast only on the
 * next start.
 */
package com.garletia.mule.runtime.module.cluster.internal.vm;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.transaction.TransactionContext;
import com.hazelcast.transaction.TransactionOptions;

import java.util.concurrent.TimeUnit;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.tx.xa.ResourceManagerException;
import org.mule.runtime.core.api.lifecycle.LifecycleState;
import org.mule.runtime.core.api.transaction.Transaction;
import org.mule.runtime.core.api.transaction.TransactionCoordination;
import org.mule.runtime.core.internal.util.queue.AbstractQueueSession;
import org.mule.runtime.core.internal.util.queue.QueueProvider;
import org.mule.runtime.core.internal.util.queue.QueueTransactionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterQueueSession extends AbstractQueueSession {

  private transient Logger logger = LoggerFactory.getLogger(getClass());

  private final ObjectSerializer objectSerializer;
  private final HazelcastInstance hazelcastInstance;
  private final ClusterQueueNameResolver clusterQueueNameResolver;
  /**
   * Null while no transaction is open on this session; set by begin or start.
   */
  private HazelcastQueueTransactionContext queueTransactionContext;
  private TransactionContext transactionContext;
  /**
   * Pending XA timeout in seconds; null means Hazelcast's current setting is left alone.
   */
  private Integer xaTransactionTimeout;

  public ClusterQueueSession(HazelcastInstance hazelcastInstance,
                             QueueProvider queueProvider,
                             ClusterQueueNameResolver clusterQueueNameResolver,
                             ObjectSerializer objectSerializer,
                             LifecycleState deploymentLifecycleState) {
    super(queueProvider, deploymentLifecycleState);
    this.objectSerializer = objectSerializer;
    this.hazelcastInstance = hazelcastInstance;
    this.clusterQueueNameResolver = clusterQueueNameResolver;
  }

  protected QueueTransactionContext getTransactionalContext() {
    return queueTransactionContext;
  }

  @Override
  public void begin() throws ResourceManagerException {
    TransactionOptions defaultTransactionOptions = TransactionOptions.getDefault()
        .setTransactionType(TransactionOptions.TransactionType.TWO_PHASE);
    final Transaction currentTransaction = TransactionCoordination.getInstance().getTransaction();
    if (currentTransaction != null) {
      // The Mule timeout is read as milliseconds, so 30000 gives a 30-second Hazelcast
      // transaction; with no current Mule transaction the default options' timeout stays.
      defaultTransactionOptions.setTimeout(currentTransaction.getTimeout(), TimeUnit.MILLISECONDS);
    }
    transactionContext = hazelcastInstance.newTransactionContext(defaultTransactionOptions);
    // The transaction is begun before the queue context wraps it, so every queue lookup through
    // the wrapper joins this transaction.
    transactionContext.beginTransaction();
    queueTransactionContext = new HazelcastQueueTransactionContext(transactionContext, clusterQueueNameResolver,
                                                                   getSerializer());
  }

  @Override
  public void commit() throws ResourceManagerException {
    // Requires a preceding begin; both fields are cleared afterwards so the next begin starts
    // fresh.
    transactionContext.commitTransaction();
    transactionContext = null;
    queueTransactionContext = null;
  }

  @Override
  public void rollback() throws ResourceManagerException {
    transactionContext.rollbackTransaction();
    transactionContext = null;
    queueTransactionContext = null;
  }

  @Override
  public void commit(Xid xid, boolean onePhase) throws XAException {
    try {
      // No queue context means no start ran on this session, for example after recover. The
      // resource's context is then fetched again instead of cleared.
      if (queueTransactionContext == null) {
        hazelcastInstance.getXAResource().commit(xid, onePhase);
        this.transactionContext = getXaTransactionContext();
      } else {
        hazelcastInstance.getXAResource().commit(xid, onePhase);
        this.transactionContext = null;
        this.queueTransactionContext = null;
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot commit transaction", e);
      }
      // Any failure, including an XAException thrown by Hazelcast, is reported as XA_RBOTHER; the
      // cause appears only in the debug log.
      throw new XAException(XAException.XA_RBOTHER);
    }
  }

  @Override
  public void end(Xid xid, int flags) throws XAException {
    hazelcastInstance.getXAResource().end(xid, flags);
  }

  @Override
  public void forget(Xid xid) throws XAException {
    hazelcastInstance.getXAResource().forget(xid);
    this.transactionContext = null;
    queueTransactionContext = null;
  }

  @Override
  public int getTransactionTimeout() throws XAException {
    return hazelcastInstance.getXAResource().getTransactionTimeout();
  }

  @Override
  public boolean isSameRM(XAResource xaResource) throws XAException {
    if (xaResource instanceof ClusterQueueSession) {
      // Another session is unwrapped to its own Hazelcast XAResource, so the comparison is between
      // Hazelcast resources.
      xaResource = ((ClusterQueueSession) (xaResource)).hazelcastInstance.getXAResource();
    }
    return hazelcastInstance.getXAResource().isSameRM(xaResource);
  }

  @Override
  public int prepare(Xid xid) throws XAException {
    return hazelcastInstance.getXAResource().prepare(xid);
  }

  @Override
  public Xid[] recover(int flag) throws XAException {
    if (logger.isDebugEnabled()) {
      logger.debug("Recovery called on cluster session with flag {}", flag);
    }
    Xid[] recover = hazelcastInstance.getXAResource().recover(flag);
    // Recovery binds the resource's transaction context so that a later commit without start has
    // one set.
    this.transactionContext = getXaTransactionContext();
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Cluster queue session recover return %s dangling transactions",
                                 recover != null ? recover.length : 0));
    }
    return recover;
  }

  @Override
  public void rollback(Xid xid) throws XAException {
    hazelcastInstance.getXAResource().rollback(xid);
    this.transactionContext = null;
    queueTransactionContext = null;
  }

  @Override
  public boolean setTransactionTimeout(int seconds) throws XAException {
    // Always reports success; the value is only stored here and applied in start.
    this.xaTransactionTimeout = seconds;
    return true;
  }

  @Override
  public void start(Xid xid, int flags) throws XAException {
    if (this.xaTransactionTimeout != null) {
      // The value is applied and then cleared, so it affects one start only.
      hazelcastInstance.getXAResource().setTransactionTimeout(this.xaTransactionTimeout);
      this.xaTransactionTimeout = null;
    }
    hazelcastInstance.getXAResource().start(xid, flags);
    // After start, the XA resource's transaction context is what queue operations run in through
    // the new wrapper.
    this.transactionContext = getXaTransactionContext();
    queueTransactionContext = new HazelcastQueueTransactionContext(transactionContext, clusterQueueNameResolver,
                                                                   getSerializer());
  }

  private ObjectSerializer getSerializer() {
    return objectSerializer;
  }

  private TransactionContext getXaTransactionContext() {
    return hazelcastInstance.getXAResource().getTransactionContext();
  }
}
