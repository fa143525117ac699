/*
 * Checks that StepErrorReporter writes each distinct step error to the log only once. The reporter
 * is built around a mocked step and a mocked SLF4J logger whose info level is enabled. The test
 * reports one error ten times, then an error that differs only in description, then one that
 * differs only in type. After each stage it checks the running count of isInfoEnabled calls and
 * that the expected message was logged exactly once.
 */
package com.garletia.mule.runtime.module.batch.reporting;

import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mule.runtime.core.api.error.Errors.CANCELLED_ERROR_TYPE;
import static org.mule.runtime.core.api.error.Errors.CRITICAL_ERROR_TYPE;

import com.garletia.mule.runtime.module.batch.BatchTestUtils;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.message.ErrorType;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;
import org.slf4j.Logger;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class StepErrorReporterTestCase extends AbstractMuleTestCase {

  private static final String STEP_NAME = "STEP";
  private static final String JOB_NAME = "JOB_NAME";
  /**
   * The id is random, so the test relies only on the message builder producing matching text, not
   * on a fixed value.
   */
  private static final String JOB_INSTANCE_ID = UUID.randomUUID().toString();

  @Mock
  private BatchStepAdapter step;
  @Mock
  private Logger logger;
  @Mock
  private BatchJobInstanceAdapter jobInstance;

  private StepErrorReporter reporter;

  @Before
  public void setUp() {
    when(step.getName()).thenReturn(STEP_NAME);
    when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
    when(jobInstance.getId()).thenReturn(JOB_INSTANCE_ID);
    resetLogger();
    reporter = new StepErrorReporter(step, logger);
  }

  @Test
  public void report() {
    int count = 10;
    BatchError error = buildError(CRITICAL_ERROR_TYPE, "description 1");
    // repeating the same error must only log it once
    for (int i = 0; i < 10; i++) {
      reporter.report(jobInstance, error);
    }
    // A count of 1 after ten reports means a repeated error is dropped before the logger's level
    // is even checked.
    assertLoggerAccessedTimes(1, error);

    error = buildError(CRITICAL_ERROR_TYPE, "description 2");
    reporter.report(jobInstance, error);
    assertLoggerAccessedTimes(2, error);

    error = buildError(CANCELLED_ERROR_TYPE, "description 1");
    reporter.report(jobInstance, error);
    // Only the type differs from the first error here, so a third log entry shows both type and
    // description decide whether an error is new.
    assertLoggerAccessedTimes(3, error);
  }

  private void resetLogger() {
    reset(logger);
    // Enabling info makes the reporter go on to call info, which is what gets verified.
    when(logger.isInfoEnabled()).thenReturn(true);
  }

  private void assertLoggerAccessedTimes(int times, BatchError error) {
    // The expected text comes from BatchUtils.buildErrorLogMessage with the same job instance,
    // step and error, so the check requires the logged line to match that helper's output exactly.
    String expectedMessage = BatchUtils.buildErrorLogMessage(jobInstance, step, error);
    // The isInfoEnabled count is cumulative because the logger is not reset between stages, which
    // is why callers pass 1, 2 and 3.
    verify(logger, times(times)).isInfoEnabled();
    verify(logger, times(1)).info(eq(expectedMessage));
  }

  private BatchError buildError(ErrorType errorType, String description) {
    return BatchTestUtils.buildBatchError(new NullPointerException(), errorType, description);
  }

}
