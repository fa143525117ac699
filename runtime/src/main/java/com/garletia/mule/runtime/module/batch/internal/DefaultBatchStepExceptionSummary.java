package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the failed records by exception class (older, exception-based summary).
 */
@Deprecated
public class DefaultBatchStepExceptionSummary implements BatchStepExceptionSummary {

  private static final long serialVersionUID = 4212307036557185406L;

  private final Map<Class<? extends Exception>, Long> exceptionsCount = new ConcurrentHashMap<>();

  public void account(Class<? extends Exception> exceptionType) {
    // The first failure of a class stores 1 and each later one adds 1, atomically per key, so
    // concurrent updates are not lost.
    exceptionsCount.merge(exceptionType, 1L, Long::sum);
  }

  @Override
  public Map<Class<? extends Exception>, Long> getExceptionsCount() {
    // This is the live map, so later counts show through it.
    return exceptionsCount;
  }
}
