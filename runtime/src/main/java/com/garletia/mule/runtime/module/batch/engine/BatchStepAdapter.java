package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.BatchStepAggregator;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.error.ErrorHistory;
import com.garletia.mule.runtime.module.batch.exception.ExceptionHistory;

import java.util.Collections;
import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;

/**
 * Internal adapter for {@link BatchStep} which adds specific runtime behavior for the batch module.
 */
public interface BatchStepAdapter extends BatchStep {

  /**
   * Runs the step on one record within the given transaction context and returns the record to
   * pass on.
   */
  Record onRecord(Record record, BatchTransactionContext transactionContext) throws MuleException;

  /**
   * Handles completion and/or failure of current step. This method checks if all steps needed for a job are completed
   * and then handles the completion.
   *
   * @param instance job instance being processed
   * @param transactionContext
   */
  boolean finishIfCompleted(BatchJobInstanceAdapter instance, BatchTransactionContext transactionContext);

  /**
   * Frees whatever this step holds for the given job instance.
   */
  void releaseResources(BatchJobInstanceAdapter batchJobInstance);

  /**
   * Superseded by getErrorHistory and marked for removal, so new code should not depend on it.
   */
  @Deprecated(since = "4.11", forRemoval = true)
  ExceptionHistory getExceptionHistory(BatchJobInstanceAdapter batchJobInstance);

  /**
   * Returns the error history this step keeps for the given job instance.
   */
  ErrorHistory getErrorHistory(BatchJobInstanceAdapter batchJobInstance);

  /**
   * @return an instance of the {@link BatchStepAggregator} configured to aggregate records in that step.
   */
  BatchStepAggregator getBatchStepAggregator();

  /**
   * True when this step is the final one of the job.
   */
  boolean isLast();

  /**
   * Returns the step that follows this one.
   */
  BatchStep getNextStep();

  /**
   * Returns where this step is declared in the application configuration.
   */
  ComponentLocation getLocation();

  /**
   * Empty by default, which means no span data is carried for this step.
   */
  default Map<String, String> getSerializedBatchStepSpan() {
    return Collections.emptyMap();
  }

}
