/*
 * Holds a frozen copy of a batch job's result: its record counters, per-phase failure flags,
 * per-phase errors and per-step results. The copy constructor reads a live BatchJobResult, turns a
 * phase's exception into a BatchError when that phase has no error, and converts each step result
 * into an ImmutableBatchStepResult; the second constructor takes values that are already built.
 * Exceptions are not kept, so their getters return null and callers must read the error getters.
 * Custom deserialization restores the final fields by reflection and rebuilds the errors from the
 * exception fields of older serialized forms.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ImmutableBatchJobResult implements BatchJobResult, BatchStepResultsProvider {

  private static final long serialVersionUID = 4323747859995526737L;

  /**
   * Keyed by step id; getResultForStep and getBatchStepResults both read this map.
   */
  private final Map<String, BatchStepResult> stepResults;
  private final long elapsedTimeInMillis;
  private final long successfulRecords;
  private final long failedRecords;
  private final long totalRecords;
  private final long loadedRecords;
  private final long processedRecords;
  private final String batchJobInstanceId;

  private final boolean failedOnInputPhase;
  private final boolean failedOnLoadingPhase;
  private final boolean failedOnCompletePhase;

  private final BatchError inputPhaseError;
  private final BatchError loadingPhaseError;
  private final BatchError onCompletePhaseError;

  /**
   * The source is read once, so later changes to it do not affect this snapshot.
   */
  public ImmutableBatchJobResult(BatchJobResult jobResult) {
    this.elapsedTimeInMillis = jobResult.getElapsedTimeInMillis();
    this.successfulRecords = jobResult.getSuccessfulRecords();
    this.failedRecords = jobResult.getFailedRecords();
    this.totalRecords = jobResult.getTotalRecords();
    this.loadedRecords = jobResult.getLoadedRecords();
    this.processedRecords = jobResult.getProcessedRecords();
    this.batchJobInstanceId = jobResult.getBatchJobInstanceId();
    this.failedOnInputPhase = jobResult.isFailedOnInputPhase();
    this.failedOnLoadingPhase = jobResult.isFailedOnLoadingPhase();
    this.failedOnCompletePhase = jobResult.isFailedOnCompletePhase();
    // When a phase carries only an exception, it is converted here, so readers of this snapshot
    // see it through the error getter.
    this.inputPhaseError = toError(jobResult.getInputPhaseError(), jobResult.getInputPhaseException());
    this.loadingPhaseError = toError(jobResult.getLoadingPhaseError(), jobResult.getLoadingPhaseException());
    this.onCompletePhaseError = toError(jobResult.getOnCompletePhaseError(), jobResult.getOnCompletePhaseException());

    Map<String, BatchStepResult> stepResults = new HashMap<>();

    // Step results are copied only from sources that expose them through BatchStepResultsProvider;
    // any other source yields an empty, unmodifiable map, so getResultForStep returns null for
    // every step id.
    if (jobResult instanceof BatchStepResultsProvider) {
      for (Map.Entry<String, BatchStepResult> entry : ((BatchStepResultsProvider) jobResult).getBatchStepResults().entrySet()) {
        stepResults.put(entry.getKey(), new ImmutableBatchStepResult(entry.getValue()));
      }
    }

    // Wrapping makes the snapshot's step map read-only, and the local HashMap is not reachable
    // from anywhere else.
    this.stepResults = Collections.unmodifiableMap(stepResults);
  }

  public ImmutableBatchJobResult(String batchJobInstanceId, long elapsedTimeInMillis, long successfulRecords,
                                 long failedRecords, long totalRecords, long loadedRecords, long processedRecords,
                                 boolean failedOnInputPhase, boolean failedOnLoadingPhase, boolean failedOnCompletePhase,
                                 BatchError inputPhaseError, BatchError loadingPhaseError, BatchError onCompletePhaseError,
                                 Map<String, BatchStepResult> stepResults) {
    this.batchJobInstanceId = batchJobInstanceId;
    this.elapsedTimeInMillis = elapsedTimeInMillis;
    this.successfulRecords = successfulRecords;
    this.failedRecords = failedRecords;
    this.totalRecords = totalRecords;
    this.loadedRecords = loadedRecords;
    this.processedRecords = processedRecords;
    this.failedOnInputPhase = failedOnInputPhase;
    this.failedOnLoadingPhase = failedOnLoadingPhase;
    this.failedOnCompletePhase = failedOnCompletePhase;
    this.inputPhaseError = inputPhaseError;
    this.loadingPhaseError = loadingPhaseError;
    this.onCompletePhaseError = onCompletePhaseError;
    // The map is stored as given, without copying or wrapping, so its contents and mutability are
    // whatever the caller passed.
    this.stepResults = stepResults;
  }

  /**
   * Converts the exception to a {@link BatchError} if no error is given.
   *
   * @param currentError the error, if any
   * @param currentException the exception, if any
   * @return the currentError if not null, the currentException as a BatchError, or null otherwise
   */
  private BatchError toError(BatchError currentError, Exception currentException) {
    // Order of precedence: an existing error wins. Error E with exception X returns E, null with X
    // returns the error extracted from X, and null with null returns null.
    if (currentError == null && currentException != null) {
      return BatchUtils.extractError(currentException);
    } else {
      return currentError;
    }
  }

  @Override
  public BatchStepResult getResultForStep(String stepId) {
    // Returns null for an unknown step id or when no step results were copied.
    return stepResults.get(stepId);
  }

  @Override
  public long getElapsedTimeInMillis() {
    return elapsedTimeInMillis;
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
  public long getTotalRecords() {
    return totalRecords;
  }

  @Override
  public long getLoadedRecords() {
    return loadedRecords;
  }

  @Override
  public long getProcessedRecords() {
    return processedRecords;
  }

  @Override
  public String getBatchJobInstanceId() {
    return batchJobInstanceId;
  }

  @Override
  public boolean isFailedOnInputPhase() {
    return failedOnInputPhase;
  }

  @Override
  public Exception getInputPhaseException() {
    // Always null, because phase exceptions are folded into inputPhaseError when the snapshot is
    // built.
    return null;
  }

  @Override
  public BatchError getInputPhaseError() {
    return inputPhaseError;
  }

  @Override
  public boolean isFailedOnLoadingPhase() {
    return failedOnLoadingPhase;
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
  public boolean isFailedOnCompletePhase() {
    return failedOnCompletePhase;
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
  public Map<String, BatchStepResult> getBatchStepResults() {
    return stepResults;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Fields are read by name with defaults, so a stream that lacks one of them yields zero, false
    // or null for it instead of failing.
    final ObjectInputStream.GetField fields = in.readFields();

    // Read all the fields, including the final ones
    setFinalField("batchJobInstanceId", fields.get("batchJobInstanceId", null));
    setFinalField("elapsedTimeInMillis", fields.get("elapsedTimeInMillis", 0L));
    setFinalField("successfulRecords", fields.get("successfulRecords", 0L));
    setFinalField("failedRecords", fields.get("failedRecords", 0L));
    setFinalField("totalRecords", fields.get("totalRecords", 0L));
    setFinalField("loadedRecords", fields.get("loadedRecords", 0L));
    setFinalField("processedRecords", fields.get("processedRecords", 0L));
    setFinalField("failedOnInputPhase", fields.get("failedOnInputPhase", false));
    setFinalField("failedOnLoadingPhase", fields.get("failedOnLoadingPhase", false));
    setFinalField("failedOnCompletePhase", fields.get("failedOnCompletePhase", false));
    // stepResults comes back as whatever map instance was serialized, and it is not wrapped again.
    setFinalField("stepResults", fields.get("stepResults", null));

    // Handle the error fields with backward compatibility
    BatchError inputError = (BatchError) fields.get("inputPhaseError", null);
    BatchError loadingError = (BatchError) fields.get("loadingPhaseError", null);
    BatchError onCompleteError = (BatchError) fields.get("onCompletePhaseError", null);

    // If error fields are null, try to convert from old exception fields
    if (inputError == null) {
      // Older serialized forms stored phase exceptions instead of errors. Each missing error is
      // rebuilt from the matching exception field, and an error present in the stream is kept as
      // it is.
      inputError = convertExceptionToError(fields, "inputPhaseException");
    }
    if (loadingError == null) {
      loadingError = convertExceptionToError(fields, "loadingPhaseException");
    }
    if (onCompleteError == null) {
      onCompleteError = convertExceptionToError(fields, "onCompletePhaseException");
    }

    setFinalField("inputPhaseError", inputError);
    setFinalField("loadingPhaseError", loadingError);
    setFinalField("onCompletePhaseError", onCompleteError);
  }

  private BatchError convertExceptionToError(ObjectInputStream.GetField fields, String fieldName) {
    try {
      // A failed read or cast, including a field name the stream does not hold, is caught below
      // and yields null, so neither old nor new forms fail on these fields.
      Exception exception = (Exception) fields.get(fieldName, null);
      if (exception == null) {
        return null;
      }

      return BatchUtils.extractError(exception);
    } catch (Exception e) {
      // If we can't read the old exception field, just return null
      return null;
    }
  }

  private void setFinalField(String fieldName, Object value) {
    try {
      // Final instance fields can be written through reflection once setAccessible(true) succeeds.
      // A misspelled field name surfaces as an IllegalStateException that aborts deserialization.
      Field field = ImmutableBatchJobResult.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(this, value);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      throw new IllegalStateException("Failed to set field: " + fieldName, e);
    }
  }
}
