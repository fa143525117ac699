package com.garletia.mule.runtime.module.batch.api.extension.structure;

import java.io.Serializable;
import java.util.Map;

import org.mule.runtime.api.message.ErrorType;

/**
 * How many records failed in a step, by error type.
 */
public interface BatchStepErrorSummary extends Serializable {

  /**
   * Each count is the number of records of the step that failed with that error type.
   */
  Map<ErrorType, Long> getErrorsCount();
}
