package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;

/**
 * Counters of one step in one job instance, updated as its records are routed.
 */
public class DefaultBatchStepResult implements BatchStepResult {

  private static final long serialVersionUID = 1949622786102536012L;

  private long receivedRecords = 0;
  private long successfulRecords = 0;
  private long failedRecords = 0;
  private final DefaultBatchStepErrorSummary errorSummary = new DefaultBatchStepErrorSummary();
  private final DefaultBatchStepExceptionSummary exceptionSummary = new DefaultBatchStepExceptionSummary();

  public long incrementReceivedRecords(long howMany) {
    // Returns the running total after the addition.
    return receivedRecords += howMany;
  }

  public long incrementSuccessfulRecords(long howMany) {
    return successfulRecords += howMany;
  }

  /** Counts records failed with the error, and the error's type in the summary once per record. */
  public long incrementFailedRecords(BatchError error, long howMany) {
    // The error type is counted once per record, so howMany of 3 adds 3 to its summary entry. A
    // howMany of zero or less adds nothing there, but is still added to failedRecords.
    for (long i = 0; i < howMany; i++) {
      errorSummary.account(error.getErrorType());
    }
    return failedRecords += howMany;
  }

  @Override
  public long getReceivedRecords() {
    return receivedRecords;
  }

  @Override
  public long getSuccessfulRecords() {
    return successfulRecords;
  }

  @Override
  public long getFailedRecords() {
    return failedRecords;
  }

  @Override
  public BatchStepExceptionSummary getExceptionSummary() {
    return exceptionSummary;
  }

  @Override
  public BatchStepErrorSummary getErrorSummary() {
    return errorSummary;
  }
}
