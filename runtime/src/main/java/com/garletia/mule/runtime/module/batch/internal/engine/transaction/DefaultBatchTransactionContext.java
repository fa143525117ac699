/*
 * Tracks one unit of batch work. It counts acknowledged records against a block size, opens and
 * resolves a transaction on a queue session, and completes a future once that transaction is
 * committed or rolled back. Callers begin a transaction, reach queues through the same session,
 * acknowledge records until the block is complete, and then commit or roll back. Identity is a
 * random id assigned at construction, and equals and hashCode rely on it.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.api.util.queue.QueueSession;
import org.mule.runtime.core.internal.util.UUID;

/**
 * Default implementation of {@link BatchTransactionContext}
 */
public class DefaultBatchTransactionContext implements BatchTransactionContext {

  private final Serializable id;
  private final BatchJobAdapter job;
  private final QueueSession queueSession;
  /**
   * Running total of acknowledged records. Nothing in this class resets it, so it keeps growing
   * across transactions on the same context.
   */
  private final AtomicInteger ackRecordCount = new AtomicInteger(0);
  private final AtomicBoolean transactionActive = new AtomicBoolean(false);
  private final CompletableFuture<Void> resolutionCallback = new CompletableFuture<>();
  private int blockSize;
  private BatchJobInstanceAdapter jobInstance;

  public DefaultBatchTransactionContext(BatchJobAdapter job, BatchJobInstanceAdapter jobInstance, QueueSession queueSession) {
    this.id = UUID.getUUID();
    this.job = job;
    this.jobInstance = jobInstance;
    this.queueSession = queueSession;
    // Starts from the job's block size; setBlockSize can later change it for this context only.
    this.blockSize = job.getBlockSize();
  }

  @Override
  public void ackProcessedRecords(int howMany) {
    ackRecordCount.addAndGet(howMany);
  }

  @Override
  public void ackSingleRecordProcessed() {
    ackProcessedRecords(1);
  }

  @Override
  public boolean isBlockCompleted() {
    // With blockSize 100, acking 60 and then 40 brings the count to 100, so this returns true, and
    // further acks keep it true.
    return ackRecordCount.get() >= blockSize;
  }

  @Override
  public void updateJobInstance(BatchJobInstanceAdapter jobInstance) {
    // Accepts only a snapshot of the same execution: the owner job name and the id must match the
    // current instance. Null or anything else is rejected before the field is replaced.
    Preconditions.checkArgument(jobInstance != null &&
        job.getName().equals(jobInstance.getOwnerJobName()) &&
        this.jobInstance.getId().equals(jobInstance.getId()),
                  "Provided jobInstance is null or representing a different execution");
    this.jobInstance = jobInstance;
  }

  @Override
  public int getBlockSize() {
    return blockSize;
  }

  @Override
  public void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
  }

  @Override
  public void commit() throws ResourceManagerException {
    if (shouldToggleTxState()) {
      queueSession.commit();
      resolutionCallback.complete(null);
    }
  }

  @Override
  public void beginTransaction() throws ResourceManagerException {
    // The flag is set only after the session begins, so if begin throws, a later commit or
    // rollback does nothing.
    queueSession.begin();
    transactionActive.set(true);
  }

  @Override
  public void rollback() throws ResourceManagerException {
    if (shouldToggleTxState()) {
      queueSession.rollback();
      resolutionCallback.complete(null);
    }
  }

  private boolean shouldToggleTxState() {
    // Atomically flips active to inactive, so exactly one commit or rollback call reaches the
    // session per begin, even when calls repeat or race. Without a begun transaction, both calls
    // are no-ops. The future is created once, so only the first resolution completes it.
    return transactionActive.compareAndSet(true, false);
  }

  @Override
  public Serializable getId() {
    return id;
  }

  @Override
  public BatchJobAdapter getJob() {
    return job;
  }

  @Override
  public BatchJobInstanceAdapter getJobInstance() {
    return jobInstance;
  }

  @Override
  public CompletableFuture<Void> getResolutionCallback() {
    return resolutionCallback;
  }

  @Override
  public Queue getQueue(String name) {
    return queueSession.getQueue(name);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof BatchTransactionContext) {
      return id.equals(((BatchTransactionContext) obj).getId());
    }

    return false;
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
