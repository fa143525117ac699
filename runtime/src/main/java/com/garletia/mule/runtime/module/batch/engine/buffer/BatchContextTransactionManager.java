/*
 * Finalizes a batch transaction context: commit applies all its resources, while rollback also
 * receives the job instance, affected records and triggering exception.
 */
package com.garletia.mule.runtime.module.batch.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.List;

import org.mule.runtime.api.exception.MuleException;

/**
 * BatchQueueDelegate.dispatchAndCommit queues its records first and then commits through this
 * manager.
 */
public interface BatchContextTransactionManager {

  /**
   * Commits all resources from the transaction context
   */
  void commit(BatchTransactionContext transactionContext);

  /**
   * Rollback all resources from the transaction context
   */
  void rollback(BatchTransactionContext transactionContext,
                BatchJobInstanceAdapter jobInstance,
                List<Record> records,
                MuleException exception);
}
