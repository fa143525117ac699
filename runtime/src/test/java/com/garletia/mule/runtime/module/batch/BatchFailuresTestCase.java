package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.TESTING_MODE_PROPERTY_NAME;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_PROCESS_RECORDS;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.JOB_PROCESS_RECORDS_FAILED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.ON_COMPLETE_END;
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

import com.garletia.mule.runtime.module.batch.api.notification.BatchNotificationListener;
import com.garletia.mule.runtime.module.batch.example.BatchExampleHost;
import com.garletia.mule.runtime.module.batch.example.BatchFailuresExample;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Failed records against max-failed-records, the step's error history (each distinct error reported once) and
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
    // The error logger must report enabled for the errors to be logged at all; the call count is
    // checked below.
    when(errorLogger.isInfoEnabled()).thenReturn(true);

    // -1 sets no limit on failed records, so all 30 records are processed.
    BatchFailuresExample.Outcome outcome = BatchFailuresExample.run(workingDirectory.getRoot(), -1, 30, errorLogger);

    assertThat(outcome.result.getProcessedRecords(), is(30L));
    // multiples of 3 or 5 up to 30
    assertThat(outcome.result.getFailedRecords(), is(14L));
    // Multiples of 3 (10) plus multiples of 5 (6) minus those of 15 (2) give 14 failures; 30 − 14
    // = 16 succeed.
    assertThat(outcome.result.getSuccessfulRecords(), is(16L));
    assertThat(outcome.status, is(FAILED_PROCESS_RECORDS));
    assertThat(outcome.report, containsString("validate"));
    // The report carries the failing step's name and the failed count.
    assertThat(outcome.report, containsString("14"));
    // fourteen failures, two distinct errors
    verify(errorLogger, times(2)).info(anyString());
  }

  @Test
  public void instanceStopsOnceMoreRecordsThanTheLimitHaveFailed() throws Exception {
    // A limit of 2 stops the instance at the third failure, before all 30 records are processed.
    BatchFailuresExample.Outcome outcome =
        BatchFailuresExample.run(workingDirectory.getRoot(), 2, 30, mock(Logger.class));

    assertThat(outcome.status, is(FAILED_PROCESS_RECORDS));
    assertThat(outcome.result.getFailedRecords(), greaterThan(2L));
    assertThat(outcome.result.getProcessedRecords(), lessThan(30L));
  }

  @Test
  public void instanceStoppedByTheLimitIsReportedFailedOnce() throws Exception {
    AtomicInteger failedNotifications = new AtomicInteger();
    CountDownLatch onCompleteEnded = new CountDownLatch(1);
    try (BatchExampleHost host = new BatchExampleHost(workingDirectory.getRoot())) {
      DefaultBatchStep validate = host.step("validate", null, null, event -> {
        // Every multiple of 3 fails: 10 of the 30 records, well above the limit of 2.
        if ((Integer) event.getMessage().getPayload().getValue() % 3 == 0) {
          throw new IllegalStateException("missing customer");
        }
        return event;
      });
      // Blocks of 5 and at most 2 failed records, so several blocks can pass the limit before the
      // instance stops.
      DefaultBatchJob job = host.job("checkOrders", 5, 2, validate);
      host.getContext().getNotificationManager().registerListener((BatchNotificationListener) n -> {
        if (n.getAction().getActionId() == JOB_PROCESS_RECORDS_FAILED) {
          failedNotifications.incrementAndGet();
        } else if (n.getAction().getActionId() == ON_COMPLETE_END) {
          onCompleteEnded.countDown();
        }
      });
      host.start();
      List<Integer> orders = new ArrayList<>();
      for (int i = 1; i <= 30; i++) {
        orders.add(i);
      }
      // The records' values are the payloads the step above reads as Integer.
      host.trigger(job, orders);
      // on-complete's end is sent after the instance's end, on the same thread
      assertThat(onCompleteEnded.await(30, TimeUnit.SECONDS), is(true));
    }
    // Read after the host is closed; one notification even though more records failed after the
    // limit was passed.
    assertThat(failedNotifications.get(), is(1));
  }
}
