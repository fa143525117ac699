package com.garletia.mule.runtime.module.batch.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

/**
 * Creates the transaction contexts of the engine and keeps track of the open ones.
 */
public interface BatchTransactionContextFactory {

  /**
   * Each context created here belongs to the given job instance.
   */
  BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance);

  /** Rolls back every transaction still open; used when the engine stops. */
  void closeAndRollback();

  /**
   * Transactions created here and not yet committed or rolled back.
   */
  int countOpenTransactions();
}
