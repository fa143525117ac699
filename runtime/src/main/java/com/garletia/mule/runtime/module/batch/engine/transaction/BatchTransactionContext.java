package com.garletia.mule.runtime.module.batch.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.io.Serializable;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.Queue;

/**
 * The transaction in which one block of records is taken from a queue, processed and routed on.
 */
public interface BatchTransactionContext {

  Serializable getId();

  BatchJobAdapter getJob();

  /**
   * DefaultBatchStep takes this instance's id to decide whether a record joins the step span
   * already open.
   */
  BatchJobInstanceAdapter getJobInstance();

  /** Replaces the instance with a fresher copy of the same execution. */
  void updateJobInstance(BatchJobInstanceAdapter jobInstance);

  /** A queue seen through this context's transaction. */
  Queue getQueue(String name);

  /**
   * Queues from getQueue take part in the transaction begun here until commit or rollback.
   */
  void beginTransaction() throws ResourceManagerException;

  void commit() throws ResourceManagerException;

  void rollback() throws ResourceManagerException;

  /** How many records the block of this context holds. */
  int getBlockSize();

  void setBlockSize(int size);

  /**
   * Acknowledges several records of the block at once; ackSingleRecordProcessed acknowledges one.
   */
  void ackProcessedRecords(int howMany);

  void ackSingleRecordProcessed();

  /** Whether every record of the block has been acknowledged. */
  boolean isBlockCompleted();

  /** Completed once the transaction is committed or rolled back. */
  CompletableFuture<Void> getResolutionCallback();
}
