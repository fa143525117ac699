/*
 * Freezes a batch step's record counters and its error summary. Exception counts from a source
 * step result are not kept as they are. They are folded into the error summary under a single
 * batch error type, both when copying a live result and when reading an older serialized form that
 * held only an exception summary. Deserialization restores the final counters by reflection, and
 * readObject and readResolve each make sure the error summary is not left null.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepExceptionSummary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.Map;

public final class ImmutableBatchStepResult implements BatchStepResult {

  private static final long serialVersionUID = 2758228920790920130L;

  private final long receivedRecords;
  private final long successfulRecords;
  private final long failedRecords;
  /**
   * Left non-final so that readResolve can assign it directly.
   */
  private BatchStepErrorSummary errorSummary;

  /**
   * Package-private; ImmutableBatchJobResult uses it to copy each step result.
   */
  ImmutableBatchStepResult(BatchStepResult result) {
    this.receivedRecords = result.getReceivedRecords();
    this.successfulRecords = result.getSuccessfulRecords();
    this.failedRecords = result.getFailedRecords();
    this.errorSummary = calculateErrorSummary(result);
  }

  /**
   * Ensures a deserialized instance always has an error summary, falling back to an empty one when none was read.
   *
   * @return this instance
   */
  public Object readResolve() {
    this.errorSummary =
        errorSummary == null ? new ImmutableBatchStepErrorSummary(new DefaultBatchStepErrorSummary()) : errorSummary;
    return this;
  }

  public ImmutableBatchStepResult(long receivedRecords, long successfulRecords, long failedRecords,
                                  BatchStepErrorSummary errorSummary) {
    this.receivedRecords = receivedRecords;
    this.successfulRecords = successfulRecords;
    this.failedRecords = failedRecords;
    // The summary is stored as given and may be null here, unlike in instances built by copying or
    // by deserialization.
    this.errorSummary = errorSummary;

  }

  private BatchStepErrorSummary calculateErrorSummary(BatchStepResult result) {
    // Exceptions are converted only when counts exist and the error summary is absent or empty; an
    // error summary with counts always takes precedence.
    if (!result.getExceptionSummary().getExceptionsCount().isEmpty()
        && (result.getErrorSummary() == null || result.getErrorSummary().getErrorsCount().isEmpty())) {
      // Example: exception counts {IOException: 2, TimeoutException: 1} with an empty error
      // summary lead to one account call per occurrence, three in total, all under
      // BATCH_ERROR_TYPE.
      return toErrorSummary(result.getExceptionSummary());
    }
    // An ImmutableBatchStepErrorSummary is reused as it is. Any other summary, or null, is copied
    // into a new one, and null gives an empty map.
    return result.getErrorSummary() instanceof ImmutableBatchStepErrorSummary ? result.getErrorSummary() :
        new ImmutableBatchStepErrorSummary(result.getErrorSummary());
  }

  private BatchStepErrorSummary toErrorSummary(BatchStepExceptionSummary exceptionSummary) {
    DefaultBatchStepErrorSummary errorSummary = new DefaultBatchStepErrorSummary();
    exceptionSummary.getExceptionsCount().forEach((exception, count) -> {
      // The exception class is dropped; only the number of occurrences survives, as repeated
      // accounting of the one batch error type.
      for (long i = 0; i < count; i++) {
        errorSummary.account(BatchErrorTypes.BATCH_ERROR_TYPE);
      }
    });
    return new ImmutableBatchStepErrorSummary(errorSummary);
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
    // Each call returns a new summary built from a freshly constructed
    // DefaultBatchStepExceptionSummary, not from this step's data, whose exception counts already
    // live in the error summary.
    return new ImmutableBatchStepExceptionSummary(new DefaultBatchStepExceptionSummary());
  }

  @Override
  public BatchStepErrorSummary getErrorSummary() {
    return errorSummary;
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The counters fall back to zero when the stream does not carry them.
    final ObjectInputStream.GetField fields = in.readFields();

    // Read all the fields, including the final ones
    setFinalField("receivedRecords", fields.get("receivedRecords", 0L));
    setFinalField("successfulRecords", fields.get("successfulRecords", 0L));
    setFinalField("failedRecords", fields.get("failedRecords", 0L));

    // Handle the error fields with backward compatibility
    BatchStepErrorSummary summary = (BatchStepErrorSummary) fields.get("errorSummary", null);

    // If error fields are null, try to convert from old exception fields
    if (summary == null) {
      // Older forms stored an exceptionSummary field instead, and it is converted when no
      // errorSummary was written.
      summary = convertExceptionSummaryToErrorSummary(fields, "exceptionSummary");
    }

    if (summary == null) {
      // Last fallback, so the restored instance always has a non-null error summary.
      summary = new ImmutableBatchStepErrorSummary(new DefaultBatchStepErrorSummary());
    }

    setFinalField("errorSummary", summary);
  }

  private BatchStepErrorSummary convertExceptionSummaryToErrorSummary(ObjectInputStream.GetField fields, String fieldName) {
    try {
      Object value = fields.get(fieldName, null);
      if (value == null) {
        return null;
      }

      // Only an ImmutableBatchStepExceptionSummary is accepted. Any other type fails the cast and
      // is caught, returning null, which readObject then replaces with an empty summary.
      ImmutableBatchStepExceptionSummary exceptionSummary = (ImmutableBatchStepExceptionSummary) value;
      DefaultBatchStepErrorSummary errorSummary = new DefaultBatchStepErrorSummary();

      if (exceptionSummary.getExceptionsCount() != null && !exceptionSummary.getExceptionsCount().isEmpty()) {
        for (Map.Entry<?, Long> entry : exceptionSummary.getExceptionsCount().entrySet()) {
          Long count = entry.getValue();
          // Each occurrence is accounted once, so a count of 3 means three account calls. A null
          // count throws on unboxing and is caught below.
          for (long i = 0; i < count; i++) {
            errorSummary.account(BatchErrorTypes.BATCH_ERROR_TYPE);
          }
        }
      }

      return new ImmutableBatchStepErrorSummary(errorSummary);
    } catch (Exception e) {
      // If we can't read the old exception field, just return null
      return null;
    }
  }

  private void setFinalField(String fieldName, Object value) {
    try {
      // readFields only returns values, so each final field must be assigned here. An unknown name
      // becomes an IllegalStateException.
      Field field = ImmutableBatchStepResult.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(this, value);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      throw new IllegalStateException("Failed to set field: " + fieldName, e);
    }
  }
}
