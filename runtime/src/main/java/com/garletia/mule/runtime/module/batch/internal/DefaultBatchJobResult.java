/*
 * Accumulates the counters and errors of one batch job instance. updateFor takes records in
 * batches and tallies them both per step and for the job as a whole. Per-step tallies live in
 * DefaultBatchStepResult objects created on demand and keyed by step name. Loaded records, the
 * total, the clock and the per-phase errors are set by separate calls, and the second constructor
 * rebuilds a result from stored values.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static java.util.Collections.unmodifiableMap;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultBatchJobResult implements BatchJobResultAdapter {

  private static final long serialVersionUID = 8915213037073563516L;

  private final String batchJodInstanceId;
  private long totalRecords = 0;
  private long successfulRecords = 0;
  private long failedRecords = 0;
  private long loadedRecords = 0;
  private long processedRecords = 0;
  private long processStartTime = 0;
  private long totalRunningTime = 0;
  /**
   * Keyed by step name; a map passed to the full constructor is used as it is, not copied.
   */
  private final Map<String, DefaultBatchStepResult> batchStepResults;
  private BatchError inputPhaseError;
  private BatchError loadingPhaseError;
  private BatchError onCompletePhaseError;

  public DefaultBatchJobResult(String batchJodInstanceId) {
    this.batchJodInstanceId = batchJodInstanceId;
    batchStepResults = new HashMap<>();
  }

  public DefaultBatchJobResult(String batchJodInstanceId,
                               long totalRecords,
                               long successfulRecords,
                               long failedRecords,
                               long loadedRecords,
                               long processedRecords,
                               long processStartTime,
                               long totalRunningTime,
                               Map<String, DefaultBatchStepResult> batchStepResults,
                               BatchError inputPhaseError,
                               BatchError loadingPhaseError,
                               BatchError onCompletePhaseError) {
    this.batchJodInstanceId = batchJodInstanceId;
    this.totalRecords = totalRecords;
    this.successfulRecords = successfulRecords;
    this.failedRecords = failedRecords;
    this.loadedRecords = loadedRecords;
    this.processedRecords = processedRecords;
    this.processStartTime = processStartTime;
    this.totalRunningTime = totalRunningTime;
    // A null map becomes an empty one so that getResultForStep can always add entries.
    this.batchStepResults = batchStepResults != null ? batchStepResults : new HashMap<>();
    this.inputPhaseError = inputPhaseError;
    this.loadingPhaseError = loadingPhaseError;
    this.onCompletePhaseError = onCompletePhaseError;
  }

  /**
   * For each record, the step it is currently in is looked up by id and that step's received count
   * goes up. The record then counts there as failed or successful, depending on whether it has an
   * error for that step.
   */
  @Override
  public void updateFor(BatchJobAdapter job, Collection<Record> records) {
    for (Record record : records) {
      BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
      DefaultBatchStepResult result = (DefaultBatchStepResult) getResultForStep(step.getName());

      result.incrementReceivedRecords(1);
      BatchError error = record.getErrorForStep(step.getName());
      if (error != null) {
        result.incrementFailedRecords(error, 1);
        // A record counts as a job failure only at its first failed step, so one that fails in two
        // steps adds one to failedRecords, not two.
        if (record.getFailedStepsCount() == 1) {
          this.failedRecords++;
        }
      } else {
        result.incrementSuccessfulRecords(1);
      }

      // Only records that reach the last step count as processed, and they count as successful
      // only with no error in any step. E.g. a record that fails step A and passes last step B
      // gives A one failure and B one success, with job totals of processed 1, failed 1,
      // successful 0.
      if (step.isLast()) {
        this.processedRecords++;
        if (!record.hasErrors()) {
          this.successfulRecords++;
        }
      }
    }
  }

  /**
   * The first lookup for a step creates and stores an empty result, so the object returned is the
   * same one that later updates change.
   */
  @Override
  public BatchStepResult getResultForStep(String stepId) {
    DefaultBatchStepResult result = batchStepResults.get(stepId);
    if (result == null) {
      result = new DefaultBatchStepResult();
      batchStepResults.put(stepId, result);
    }

    return result;
  }

  /**
   * Records the start time and returns it; stopClock measures from this point.
   */
  @Override
  public long startClock() {

    return processStartTime = System.currentTimeMillis();
  }

  @Override
  public long stopClock() {
    // Adds the time since the last startClock to the running total, so intervals accumulate: start
    // at 1000 and stop at 1500, then start at 2000 and stop at 2300, gives 800.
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

  /**
   * Adds to the count and returns the new total, e.g. 100 then 50 returns 150.
   */
  @Override
  public long incrementLoadedRecords(long howMany) {
    return this.loadedRecords += howMany;
  }

  @Override
  public void setTotalRecords(long totalRecords) {
    this.totalRecords = totalRecords;
  }

  @Override
  public boolean isFailedOnInputPhase() {
    return inputPhaseError != null;
  }

  /**
   * Like the loading and on-complete variants, this always returns null; the failure is available
   * only as a BatchError.
   */
  @Override
  public Exception getInputPhaseException() {
    return null;
  }

  @Override
  public BatchError getInputPhaseError() {
    return inputPhaseError;
  }

  @Override
  public Exception getLoadingPhaseException() {
    return null;
  }

  @Override
  public BatchError getLoadingPhaseError() {
    return loadingPhaseError;
  }

  @Override
  public boolean isFailedOnLoadingPhase() {
    return loadingPhaseError != null;
  }

  @Override
  public boolean isFailedOnCompletePhase() {
    return onCompletePhaseError != null;
  }

  @Override
  public Exception getOnCompletePhaseException() {
    return null;
  }

  @Override
  public BatchError getOnCompletePhaseError() {
    return onCompletePhaseError;
  }

  @Override
  public void setInputPhaseError(BatchError inputPhaseError) {
    this.inputPhaseError = inputPhaseError;
  }

  @Override
  public void setLoadingPhaseError(BatchError loadingPhaseError) {
    this.loadingPhaseError = loadingPhaseError;
  }

  @Override
  public void setOnCompletePhaseError(BatchError onCompletePhaseError) {
    this.onCompletePhaseError = onCompletePhaseError;
  }

  /**
   * A read-only view over the live map, so later updates show through it.
   */
  @Override
  public Map<String, BatchStepResult> getBatchStepResults() {
    return unmodifiableMap(batchStepResults);
  }
}
