/*
 * Creates transaction contexts for job instances and tracks those with an open transaction, so
 * they can all be rolled back at shutdown. Each created context is a default context inside a
 * managed wrapper. beginTransaction adds the inner context to a concurrent set, and commit and
 * rollback remove it. closeAndRollback rolls back whatever remains and then refuses new contexts
 * and new transactions.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContextFactory;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;

/**
 * Default implementation of {@link BatchTransactionContextFactory}
 */
public class DefaultBatchTransactionContextFactory implements BatchTransactionContextFactory {

  /**
   * Holds the inner contexts, not the wrappers, of transactions that were begun and not yet
   * resolved. Contexts created but never begun are not counted here.
   */
  private final Set<BatchTransactionContext> contexts = Collections.newSetFromMap(new ConcurrentHashMap<>());
  private final BatchEngine batchEngine;

  private final AtomicBoolean closing = new AtomicBoolean(false);

  public DefaultBatchTransactionContextFactory(BatchEngine batchEngine) {
    this.batchEngine = batchEngine;
  }

  public int getTrackedContextsCount() {
    return contexts.size();
  }

  @Override
  public BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance) {
    checkNotClosed();
    BatchTransactionContext ctx = new DefaultBatchTransactionContext(batchEngine.getJobFor(jobInstance), jobInstance,
                                                                     batchEngine.getBatchQueueManager().newQueueSession());
    return new ManagedBatchTransactionContext(ctx);
  }

  @Override
  public void closeAndRollback() {
    // compareAndSet makes the rollback sweep run only once, even under repeated or concurrent
    // calls. The flag is set first, so later beginTransaction and createTransactionContext calls
    // are refused by checkNotClosed.
    if (closing.compareAndSet(false, true)) {
      for (BatchTransactionContext ctx : contexts) {
        BatchUtils.rollback(ctx);
      }
      contexts.clear();
    }
  }

  @Override
  public int countOpenTransactions() {
    return contexts.size();
  }

  private void checkNotClosed() {
    Preconditions.checkState(!closing.get(), "Can't create new contexts after factory is closed");
  }

  private class ManagedBatchTransactionContext extends BaseBatchTransactionContextWrapper {

    private ManagedBatchTransactionContext(BatchTransactionContext wrapped) {
      super(wrapped);
    }

    @Override
    public void beginTransaction() throws ResourceManagerException {
      checkNotClosed();
      delegate.beginTransaction();
      // Added only after begin succeeds, so a failing begin leaves nothing here to roll back.
      contexts.add(delegate);
    }

    @Override
    public void commit() throws ResourceManagerException {
      try {
        delegate.commit();
      } finally {
        // Removed in finally so a commit that throws does not leave the context tracked.
        contexts.remove(delegate);
      }
    }

    @Override
    public void rollback() throws ResourceManagerException {
      try {
        delegate.rollback();
      } finally {
        contexts.remove(delegate);
      }
    }
  }
}
