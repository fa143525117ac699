/*
 * Holds one ExceptionHistory per job instance in an unbounded Guava loading cache whose loader
 * creates an empty history on demand. reset invalidates an instance's entry. getExceptionHistory
 * reads through the map view, so it returns null rather than loading a new history when none
 * exists.
 */
package com.garletia.mule.runtime.module.batch.reporting;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.exception.BatchException;
import com.garletia.mule.runtime.module.batch.exception.ExceptionHistory;

import org.mule.runtime.api.exception.ExceptionHelper;
import org.slf4j.Logger;

/**
 * Reports exceptions which happen in steps
 *
 * @deprecated This will be removed
 */
@Deprecated(since = "4.11", forRemoval = true)
public class StepExceptionReporter {

  private final BatchStep step;
  private final Logger logger;
  private final LoadingCache<BatchJobInstance, ExceptionHistory> histories = CacheBuilder.newBuilder()
      .build(new CacheLoader<BatchJobInstance, ExceptionHistory>() {

        @Override
        public ExceptionHistory load(BatchJobInstance key) throws Exception {
          return new ExceptionHistory();
        }
      });

  public StepExceptionReporter(BatchStep step, Logger logger) {
    this.step = step;
    this.logger = logger;
  }

  public void report(BatchJobInstanceAdapter jobInstance, Exception exception) {}

  public void reset(BatchJobInstanceAdapter jobInstance) {
    histories.invalidate(jobInstance);
  }

  public ExceptionHistory getExceptionHistory(BatchJobInstanceAdapter jobInstance) {
    return histories.asMap().get(jobInstance);
  }

  /**
   * Picks the exception to report in three steps. It takes the root Mule exception in the cause
   * chain if there is one. Otherwise it takes the root cause itself when that is an Exception.
   * Failing both, it wraps the root Throwable, for example an Error, in a BatchException bound to
   * the job instance.
   */
  private Exception extract(BatchJobInstanceAdapter jobInstance, Exception exception) {
    Exception e = null;

    e = ExceptionHelper.getRootMuleException(exception);
    if (e == null) {
      Throwable t = ExceptionHelper.getRootException(exception);
      if (t instanceof Exception) {
        e = (Exception) t;
      } else {
        e = new BatchException(t, jobInstance);
      }
    }

    return e;
  }
}
