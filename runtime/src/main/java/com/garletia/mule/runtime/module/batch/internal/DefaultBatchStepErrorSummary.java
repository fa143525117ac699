package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.message.ErrorType;

/**
 * Counts the failed records by error type.
 */
public class DefaultBatchStepErrorSummary implements BatchStepErrorSummary {

  private static final long serialVersionUID = -3319018467613591853L;

  private final Map<ErrorType, Long> errorsCount = new ConcurrentHashMap<>();

  /** Counts one more record failed with the given error type. */
  public void account(ErrorType errorType) {
    // On a ConcurrentHashMap, merge is atomic per key, so concurrent failures of one type are all
    // counted; the first stores 1 and each later one adds 1.
    errorsCount.merge(errorType, 1L, Long::sum);
  }

  @Override
  public Map<ErrorType, Long> getErrorsCount() {
    // This is the live map, not a copy, so a caller keeps seeing counts added after the call.
    return errorsCount;
  }
}
