/*
 * Hands out one transaction context per job instance, creating it on first request through the
 * batch engine, optionally beginning its transaction, and caching it. The cached context is
 * wrapped so that committing or rolling it back evicts its cache entry. The next request for that
 * instance then builds a fresh context.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.transaction;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;

/**
 * Default implementation of {@link BatchTransactionContextProvider}
 */
public class ManagedBatchTransactionContextProvider implements BatchTransactionContextProvider {

  /**
   * Guava cache with no size or time limit; entries leave only through commit or rollback on the
   * returned wrapper.
   */
  private final LoadingCache<BatchJobInstanceAdapter, BatchTransactionContext> contexts;

  public ManagedBatchTransactionContextProvider(BatchEngine batchEngine, boolean transactional) {
    contexts = CacheBuilder.newBuilder().build(new CacheLoader<BatchJobInstanceAdapter, BatchTransactionContext>() {

      @Override
      public BatchTransactionContext load(BatchJobInstanceAdapter jobInstance) throws Exception {
        BatchTransactionContext ctx = batchEngine.createTransactionContext(jobInstance);
        if (transactional) {
          ctx.beginTransaction();
        }

        return new BatchTransactionContextWrapper(ctx, jobInstance);
      }
    });
  }

  @Override
  public BatchTransactionContext get(BatchJobInstanceAdapter jobInstance) {
    // getUnchecked wraps checked exceptions from the loader, such as a failing beginTransaction,
    // in an unchecked exception.
    return contexts.getUnchecked(jobInstance);
  }

  public long size() {
    return contexts.size();
  }

  private void forget(BatchJobInstanceAdapter jobInstance) {
    contexts.invalidate(jobInstance);
  }

  private class BatchTransactionContextWrapper extends BaseBatchTransactionContextWrapper {

    private final BatchJobInstanceAdapter jobInstance;

    private BatchTransactionContextWrapper(BatchTransactionContext delegate, BatchJobInstanceAdapter jobInstance) {
      super(delegate);
      this.jobInstance = jobInstance;
    }

    @Override
    public void rollback() throws ResourceManagerException {
      // Evicted before delegating, so the entry is gone even if the rollback throws.
      forget(jobInstance);
      delegate.rollback();
    }

    @Override
    public void commit() throws ResourceManagerException {
      // Same order as rollback: evict first, then commit.
      forget(jobInstance);
      delegate.commit();
    }
  }
}
