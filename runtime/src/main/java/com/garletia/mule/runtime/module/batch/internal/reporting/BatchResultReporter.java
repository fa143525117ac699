package com.garletia.mule.runtime.module.batch.internal.reporting;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;

/**
 * Implementations of this interface provide means for reporting the execution of a {@link BatchJob} as plain text or objects.
 *
 * @param <T> the type of the report
 */
public interface BatchResultReporter<T> {

  /**
   * Generates a report for a batch job.
   *
   * @param runningInstance the job execution
   * @param jobResult       the result of the execution
   * @return a report of the type configured for this provider
   */
  T buildReport(BatchJob runningInstance, BatchJobResult jobResult);

}
