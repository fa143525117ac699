package com.garletia.mule.runtime.module.batch.api.extension.structure;

import java.io.Serializable;

/**
 * Counters of one step in one job instance.
 */
public interface BatchStepResult extends Serializable {

  /**
   * Together with the records still held by the aggregator, compared with the instance's record
   * count to decide step completion.
   */
  long getReceivedRecords();

  long getSuccessfulRecords();

  long getFailedRecords();

  @Deprecated
  BatchStepExceptionSummary getExceptionSummary();

  BatchStepErrorSummary getErrorSummary();
}
