/*
 * Wraps another BatchTransactionContext and forwards every operation to it unchanged, including
 * equals and hashCode. Subclasses override only the calls they need to intercept. Nested wrappers
 * in this package use it to add bookkeeping around beginTransaction, commit and rollback, while
 * the wrapped context still does the queue work and holds all state.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.Queue;

/**
 * Convenience class that implements a {@link BatchTransactionContext} by delegating all calls to it. This allows to easily hack
 * extra functionality by only overriding those method that need to be hacked.
 */
public abstract class BaseBatchTransactionContextWrapper implements BatchTransactionContext {

  /**
   * The wrapped context. Subclasses call it directly so their overrides can run extra steps before
   * or after the real operation. The constructor stores it as given, so a null delegate only fails
   * on the first forwarded call.
   */
  protected final BatchTransactionContext delegate;

  protected BaseBatchTransactionContextWrapper(BatchTransactionContext delegate) {
    this.delegate = delegate;
  }

  @Override
  public void ackProcessedRecords(int howMany) {
    delegate.ackProcessedRecords(howMany);
  }

  @Override
  public void ackSingleRecordProcessed() {
    delegate.ackSingleRecordProcessed();
  }

  @Override
  public boolean isBlockCompleted() {
    return delegate.isBlockCompleted();
  }

  @Override
  public void beginTransaction() throws ResourceManagerException {
    delegate.beginTransaction();
  }

  @Override
  public void commit() throws ResourceManagerException {
    delegate.commit();
  }

  @Override
  public void rollback() throws ResourceManagerException {
    delegate.rollback();
  }

  @Override
  public Serializable getId() {
    return delegate.getId();
  }

  @Override
  public BatchJobAdapter getJob() {
    return delegate.getJob();
  }

  @Override
  public BatchJobInstanceAdapter getJobInstance() {
    return delegate.getJobInstance();
  }

  @Override
  public Queue getQueue(String name) {
    return delegate.getQueue(name);
  }

  @Override
  public int getBlockSize() {
    return delegate.getBlockSize();
  }

  @Override
  public void updateJobInstance(BatchJobInstanceAdapter jobInstance) {
    delegate.updateJobInstance(jobInstance);
  }

  @Override
  public void setBlockSize(int size) {
    delegate.setBlockSize(size);
  }

  @Override
  public CompletableFuture<Void> getResolutionCallback() {
    return delegate.getResolutionCallback();
  }

  /**
   * Equality and hash code come from the delegate, so a wrapper lands in hash sets and maps
   * exactly where its delegate would. With a DefaultBatchTransactionContext delegate, the wrapper
   * equals any context that reports the same id, including the delegate itself.
   */
  @Override
  public boolean equals(Object obj) {
    return delegate.equals(obj);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }
}
