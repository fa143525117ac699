/*
 * Accumulates the counters and timing of one batch job instance. updateFor walks each record,
 * finds its current step through the job, and tallies received, failed and successful records per
 * step and for the whole job. Per-step results are created on first request and kept in a map
 * keyed by step name. startClock and stopClock add up running time across several runs, and
 * failures of the input, loading and on-complete phases are stored wrapped.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.internal.exception.ExceptionSerializationWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultBatchJobResult implements BatchJobResultAdapter {

  private static final long serialVersionUID = 8915213037073563516L;

  private String batchJodInstanceId;

  /**
   * totalRecords changes only through setTotalRecords and loadedRecords only through
   * incrementLoadedRecords.
   */
  private long totalRecords = 0;
  private long successfulRecords = 0;
  private long failedRecords = 0;
  private long loadedRecords = 0;
  private long processedRecords = 0;

  private long processStartTime = 0;
  private long totalRunningTime = 0;

  private Map<String, DefaultBatchStepResult> batchStepResults = new HashMap<>();
  private Exception inputPhaseException;
  private Exception loadingPhaseException;
  private Exception onCompletePhaseException;

  public DefaultBatchJobResult(String batchJodInstanceId) {
    this.batchJodInstanceId = batchJodInstanceId;
  }

  @Override
  public void updateFor(BatchJobAdapter job, Collection<Record> records) {
    for (Record record : records) {
      BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
      // The step name is the lookup key, so getResultForStep creates an entry the first time a
      // record reaches a step.
      DefaultBatchStepResult result = (DefaultBatchStepResult) getResultForStep(step.getName());

      result.incrementReceivedRecords(1);
      Exception e = record.getExceptionForStep(step.getName());

      if (e != null) {
        result.incrementFailedRecords(e, 1);

        // The job-wide failure count grows only while the record has exactly one failed step, so a
        // record that fails at step A and again at step B is counted once, at A.
        if (record.getFailedStepsCount() == 1) {
          failedRecords++;
        }
      } else {
        result.incrementSuccessfulRecords(1);
      }

      // Only records at the last step count as processed, and such a record counts as successful
      // only if it has no errors from any step.
      if (step.isLast()) {
        processedRecords++;

        if (!record.hasErrors()) {
          successfulRecords++;
        }
      }
    }
  }

  @Override
  public BatchStepResult getResultForStep(String stepId) {
    DefaultBatchStepResult result = batchStepResults.get(stepId);
    // This getter has a side effect: an unknown id inserts a new empty result, so later
    // getBatchStepResults calls include it.
    if (result == null) {
      result = new DefaultBatchStepResult();
      batchStepResults.put(stepId, result);
    }

    return result;
  }

  @Override
  public long startClock() {
    return processStartTime = System.currentTimeMillis();
  }

  @Override
  public long stopClock() {
    // Adds the time since the last startClock, so starting at 1000, stopping at 1500, starting at
    // 2000 and stopping at 2300 gives 800; without a prior startClock it measures from 0.
    return totalRunningTime += (System.currentTimeMillis() - processStartTime);
  }

  @Override
  public long getElapsedTimeInMillis() {
    return totalRunningTime;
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
  public long getProcessedRecords() {
    return processedRecords;
  }

  @Override
  public long getTotalRecords() {
    return totalRecords;
  }

  @Override
  public String getBatchJobInstanceId() {
    return batchJodInstanceId;
  }

  @Override
  public long getLoadedRecords() {
    return loadedRecords;
  }

  @Override
  public long incrementLoadedRecords(long howMany) {
    return loadedRecords += howMany;
  }

  @Override
  public void setTotalRecords(long totalRecords) {
    this.totalRecords = totalRecords;
  }

  @Override
  public boolean isFailedOnInputPhase() {
    return inputPhaseException != null;
  }

  @Override
  public Exception getInputPhaseException() {
    return inputPhaseException;
  }

  @Override
  public Exception getLoadingPhaseException() {
    return loadingPhaseException;
  }

  @Override
  public boolean isFailedOnLoadingPhase() {
    return loadingPhaseException != null;
  }

  @Override
  public boolean isFailedOnCompletePhase() {
    return onCompletePhaseException != null;
  }

  @Override
  public Exception getOnCompletePhaseException() {
    return onCompletePhaseException;
  }

  @Override
  public void setOnCompletePhaseException(Exception onCompleteStepException) {
    // Each of these setters stores an ExceptionSerializationWrapper around the given exception, so
    // the matching getter returns the wrapper and the isFailedOn check turns true once the setter
    // is called.
    this.onCompletePhaseException = new ExceptionSerializationWrapper(onCompleteStepException);
  }

  @Override
  public void setInputPhaseException(Exception inputPhaseException) {
    this.inputPhaseException = new ExceptionSerializationWrapper(inputPhaseException);
  }

  @Override
  public void setLoadingPhaseException(Exception loadingPhaseException) {
    this.loadingPhaseException = new ExceptionSerializationWrapper(loadingPhaseException);
  }


  @Override
  public Map<String, BatchStepResult> getBatchStepResults() {
    // Read-only view over the live map, so it reflects later updates and lazily created entries.
    return Collections.unmodifiableMap(batchStepResults);
  }

}
