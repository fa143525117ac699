package com.garletia.mule.runtime.module.batch.api.extension.structure;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import java.io.Serializable;
import java.util.Map;

/**
 * The outcome of a job instance: record counts, per-step results and the error of each phase that failed.
 */
public interface BatchJobResult extends Serializable {

  String getBatchJobInstanceId();

  long getElapsedTimeInMillis();

  long getTotalRecords();

  long getLoadedRecords();

  long getProcessedRecords();

  long getSuccessfulRecords();

  long getFailedRecords();

  /**
   * DefaultBatchStep passes its own step name here to read its counters.
   */
  BatchStepResult getResultForStep(String stepId);

  Map<String, BatchStepResult> getBatchStepResults();

  boolean isFailedOnInputPhase();

  /**
   * Deprecated exception form of the input phase failure; getInputPhaseError is the error-based
   * getter for the same phase.
   */
  @Deprecated
  Exception getInputPhaseException();

  BatchError getInputPhaseError();

  boolean isFailedOnLoadingPhase();

  @Deprecated
  Exception getLoadingPhaseException();

  BatchError getLoadingPhaseError();

  boolean isFailedOnCompletePhase();

  @Deprecated
  Exception getOnCompletePhaseException();

  BatchError getOnCompletePhaseError();
}
