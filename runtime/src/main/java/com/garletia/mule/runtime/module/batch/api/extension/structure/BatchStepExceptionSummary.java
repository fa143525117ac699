package com.garletia.mule.runtime.module.batch.api.extension.structure;

import java.io.Serializable;
import java.util.Map;

/**
 * How many records failed in a step, by exception class (the older, exception-based summary).
 */
@Deprecated
public interface BatchStepExceptionSummary extends Serializable {

  /**
   * Keyed by exception class; BatchStepErrorSummary is the form keyed by error type.
   */
  Map<Class<? extends Exception>, Long> getExceptionsCount();
}
