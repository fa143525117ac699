package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.TESTING_MODE_PROPERTY_NAME;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_PROCESS_RECORDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.example.BatchFailuresExample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Job 3: failed records against max-failed-records, the step's error history (each distinct error reported once) and
 * the text report of the failures.
 */
public class BatchFailuresTestCase {

  @Rule
  public TemporaryFolder workingDirectory = new TemporaryFolder();

  /** The jobs are built through the batch definitions, whose provider checks the license: the code's testing mode. */
  @Rule
  public SystemProperty testingMode = new SystemProperty(TESTING_MODE_PROPERTY_NAME, "true");

  @Test
  public void unlimitedFailuresProcessEveryRecordAndReportEachDistinctErrorOnce() throws Exception {
    Logger errorLogger = mock(Logger.class);
    when(errorLogger.isInfoEnabled()).thenReturn(true);

    BatchFailuresExample.Outcome outcome = BatchFailuresExample.run(workingDirectory.getRoot(), -1, 30, errorLogger);

    assertThat(outcome.result.getProcessedRecords(), is(30L));
    // multiples of 3 or 5 up to 30
    assertThat(outcome.result.getFailedRecords(), is(14L));
    assertThat(outcome.result.getSuccessfulRecords(), is(16L));
    assertThat(outcome.status, is(FAILED_PROCESS_RECORDS));
    assertThat(outcome.report, containsString("validate"));
    assertThat(outcome.report, containsString("14"));
    // fourteen failures, two distinct errors
    verify(errorLogger, times(2)).info(anyString());
  }

  @Test
  public void instanceStopsOnceMoreRecordsThanTheLimitHaveFailed() throws Exception {
    BatchFailuresExample.Outcome outcome =
        BatchFailuresExample.run(workingDirectory.getRoot(), 2, 30, mock(Logger.class));

    assertThat(outcome.status, is(FAILED_PROCESS_RECORDS));
    assertThat(outcome.result.getFailedRecords(), greaterThan(2L));
    assertThat(outcome.result.getProcessedRecords(), lessThan(30L));
  }
}
