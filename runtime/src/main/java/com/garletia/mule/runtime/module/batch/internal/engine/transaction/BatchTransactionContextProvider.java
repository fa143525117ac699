package com.garletia.mule.runtime.module.batch.internal.engine.transaction;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

/**
 * Provider of {@link BatchTransactionContext} instances for a {@link BatchJobInstanceAdapter}
 */
public interface BatchTransactionContextProvider {

  /**
   * @param jobInstance a {@link BatchJobInstanceAdapter}
   * @return a previously provided {@link BatchTransactionContext} for the {@code jobInstance} or a new one if there was none
   */
  BatchTransactionContext get(BatchJobInstanceAdapter jobInstance);
}
