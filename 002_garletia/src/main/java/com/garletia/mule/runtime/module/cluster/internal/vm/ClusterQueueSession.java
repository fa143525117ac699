/*
 * Runs Mule queue operations inside Hazelcast transactions, either a local two-phase transaction
 * opened by begin or an XA branch driven through the XA methods, which delegate to the Hazelcast
 * instance's XAResource. Both paths keep the current Hazelcast TransactionContext and a
 * HazelcastQueueTransactionContext that wraps it with the name resolver and serializer, and
 * getTransactionalContext hands the wrapper to the base class for queue work. begin or start must
 * come first so the wrapper exists, and commit, rollback, forget and the XA rollback clear both
 * fields again. The fields are mutated with no locking.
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

/**
 * A queue session implementation that delegates to a {@link HazelcastInstance}.
 *
 * This class does not provide any sort of synchronization.
 */
public class ClusterQueueSession extends AbstractQueueSession {

  /**
   * Transient, so a deserialized session would have no logger; the session is not marked
   * Serializable here.
   */
  private transient Logger logger = LoggerFactory.getLogger(getClass());

  private final ObjectSerializer objectSerializer;
  private final HazelcastInstance hazelcastInstance;
  private final ClusterQueueNameResolver clusterQueueNameResolver;
  /**
   * Null outside a transaction; the base class gets it through getTransactionalContext, so queue
   * operations only see a transaction after begin or start.
   */
  private HazelcastQueueTransactionContext queueTransactionContext;
  private TransactionContext transactionContext;
  /**
   * Holds a timeout requested through setTransactionTimeout until the next start applies it; null
   * means the resource's own timeout is used.
   */
  private Integer xaTransactionTimeout;

  public ClusterQueueSession(HazelcastInstance hazelcastInstance, QueueProvider queueProvider,
                             ClusterQueueNameResolver clusterQueueNameResolver, ObjectSerializer objectSerializer,
                             LifecycleState deploymentLifecycleState) {
    super(queueProvider, deploymentLifecycleState);
    this.objectSerializer = objectSerializer;
    this.hazelcastInstance = hazelcastInstance;
    this.clusterQueueNameResolver = clusterQueueNameResolver;
  }

  @Override
  protected QueueTransactionContext getTransactionalContext() {
    return queueTransactionContext;
  }

  @Override
  public void begin() throws ResourceManagerException {
    // Two-phase is always requested. If a Mule transaction is bound to the current thread, its
    // timeout replaces the Hazelcast default, read as milliseconds; otherwise the default timeout
    // stays.
    TransactionOptions options =
        TransactionOptions.getDefault().setTransactionType(TransactionOptions.TransactionType.TWO_PHASE);
    Transaction transaction = TransactionCoordination.getInstance().getTransaction();
    if (transaction != null) {
      options.setTimeout(transaction.getTimeout(), TimeUnit.MILLISECONDS);
    }
    // The context is begun before it is wrapped, so every queue operation made through the wrapper
    // joins this transaction until commit or rollback.
    transactionContext = hazelcastInstance.newTransactionContext(options);
    transactionContext.beginTransaction();
    queueTransactionContext =
        new HazelcastQueueTransactionContext(transactionContext, clusterQueueNameResolver, getSerializer());
  }

  @Override
  public void commit() throws ResourceManagerException {
    // begin must have run first; otherwise transactionContext is null here. Clearing both fields
    // afterwards means the next transaction needs a new begin.
    this.transactionContext.commitTransaction();
    this.transactionContext = null;
    this.queueTransactionContext = null;
  }

  @Override
  public void rollback() throws ResourceManagerException {
    this.transactionContext.rollbackTransaction();
    this.transactionContext = null;
    this.queueTransactionContext = null;
  }

  @Override
  public void commit(Xid xid, boolean onePhase) throws XAException {
    try {
      // With no queue context, as after recover, the branch is committed through the XAResource
      // and the session then re-reads that resource's current context. Otherwise both fields are
      // cleared once the commit succeeds.
      if (queueTransactionContext == null) {
        this.hazelcastInstance.getXAResource().commit(xid, onePhase);
        this.transactionContext = getXaTransactionContext();
      } else {
        this.hazelcastInstance.getXAResource().commit(xid, onePhase);
        this.transactionContext = null;
        this.queueTransactionContext = null;
      }
    } catch (Exception e) {
      // Any failure, including an XAException from Hazelcast, is reported as XA_RBOTHER, and the
      // cause is only logged at debug level.
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot commit transaction", e);
      }
      throw new XAException(XAException.XA_RBOTHER);
    }
  }

  @Override
  public void end(Xid xid, int flag) throws XAException {
    hazelcastInstance.getXAResource().end(xid, flag);
  }

  @Override
  public void forget(Xid xid) throws XAException {
    hazelcastInstance.getXAResource().forget(xid);
    this.transactionContext = null;
    this.queueTransactionContext = null;
  }

  @Override
  public int getTransactionTimeout() throws XAException {
    return hazelcastInstance.getXAResource().getTransactionTimeout();
  }

  @Override
  public boolean isSameRM(XAResource xaResource) throws XAException {
    // Another session is unwrapped to its own instance's XAResource, so Hazelcast compares its own
    // resources instead of receiving this wrapper type.
    if (xaResource instanceof ClusterQueueSession) {
      ClusterQueueSession other = (ClusterQueueSession) xaResource;
      xaResource = other.hazelcastInstance.getXAResource();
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
    final Xid[] recover = hazelcastInstance.getXAResource().recover(flag);
    // The session attaches to the resource's current context but builds no queue context, so a
    // later commit(xid, onePhase) takes its no-context branch.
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
    transactionContext = null;
    queueTransactionContext = null;
  }

  @Override
  public boolean setTransactionTimeout(int seconds) throws XAException {
    // The value is stored and not passed to Hazelcast here, so the method reports success before
    // Hazelcast has seen the timeout.
    xaTransactionTimeout = seconds;
    return true;
  }

  @Override
  public void start(Xid xid, int flags) throws XAException {
    // A stored timeout is applied once and then cleared, so later branches use the resource's
    // timeout unless a new one is set.
    if (xaTransactionTimeout != null) {
      hazelcastInstance.getXAResource().setTransactionTimeout(xaTransactionTimeout);
      xaTransactionTimeout = null;
    }
    hazelcastInstance.getXAResource().start(xid, flags);
    // The context is fetched after start, so it is the one tied to the branch just started, and
    // the wrapper built next uses it.
    this.transactionContext = getXaTransactionContext();

    queueTransactionContext =
        new HazelcastQueueTransactionContext(transactionContext, clusterQueueNameResolver, getSerializer());
  }

  private ObjectSerializer getSerializer() {
    return objectSerializer;
  }

  private TransactionContext getXaTransactionContext() {
    return hazelcastInstance.getXAResource().getTransactionContext();
  }
}
