package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;

import java.util.Map;

/**
 * Provides access to the step results of a batch job execution.
 */
public interface BatchStepResultsProvider {

  /**
   * @return the results of the batch steps.
   */
  Map<String, BatchStepResult> getBatchStepResults();

}
