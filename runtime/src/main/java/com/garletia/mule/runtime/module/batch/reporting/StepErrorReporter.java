/*
 * Logs the distinct errors a batch step hits for each job instance. It keeps one ErrorHistory per
 * instance in an unbounded Caffeine cache, which creates a history the first time that instance
 * reports an error. report adds the error to that history and writes the built message at INFO
 * only when add returns true. reset discards the instance's history, and getErrorHistory reads it
 * without creating one.
 */
package com.garletia.mule.runtime.module.batch.reporting;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.error.ErrorHistory;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import org.slf4j.Logger;

/**
 * Reports errors which happen in steps
 */
public class StepErrorReporter {

  private final BatchStep step;
  private final Logger logger;
  private final LoadingCache<BatchJobInstance, ErrorHistory> histories =
      Caffeine.newBuilder().build(key -> new ErrorHistory());

  public StepErrorReporter(BatchStep step, Logger logger) {
    this.step = step;
    this.logger = logger;
  }

  public void report(BatchJobInstanceAdapter jobInstance, BatchError error) {
    ErrorHistory history = histories.get(jobInstance);

    if (history != null) {
      if (history.add(error) && logger.isInfoEnabled()) {
        logger.info(BatchUtils.buildErrorLogMessage(jobInstance, step, error));
      }
    }
  }

  public void reset(BatchJobInstanceAdapter jobInstance) {
    histories.invalidate(jobInstance);
  }

  public ErrorHistory getErrorHistory(BatchJobInstanceAdapter jobInstance) {
    // Reads through the map view so nothing is loaded: the result is null until report runs for
    // the instance, and again after reset.
    return histories.asMap().get(jobInstance);
  }
}
