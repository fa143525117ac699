package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.TESTING_MODE_PROPERTY_NAME;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.JOB_PROCESS_RECORDS_FAILED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.LOAD_PHASE_BEGIN;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.ON_COMPLETE_END;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_JOB_END;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_RECORD_FAILED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_RECORD_START;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotificationListener;
import com.garletia.mule.runtime.module.batch.example.BatchExampleHost;
import com.garletia.mule.runtime.module.batch.example.BatchFunctionsExample;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.notification.AbstractServerNotification;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * The Batch functions answer about the record being processed, and listeners receive the batch notifications.
 */
public class BatchFunctionsTestCase {

  @Rule
  public TemporaryFolder workingDirectory = new TemporaryFolder();

  /** The jobs are built through the batch definitions, whose provider checks the license: the code's testing mode. */
  @Rule
  public SystemProperty testingMode = new SystemProperty(TESTING_MODE_PROPERTY_NAME, "true");

  @Test
  public void functionsDescribeFailedRecordsAndListenersHearTheJob() throws Exception {
    // 10 records, of which 4 and 8 fail in "validate".
    BatchFunctionsExample.Outcome outcome = BatchFunctionsExample.run(workingDirectory.getRoot(), 10);

    // only the failed records (4 and 8) pass the accept expression of "audit"
    assertThat(outcome.failedRecords.keySet().size(), is(2));
    // Keyed by record number; the answers were taken while record 8 was being processed.
    Map<String, Object> answers = outcome.failedRecords.get(8);
    assertThat(answers.get("isFailedRecord()"), is(true));
    assertThat(answers.get("isSuccessfulRecord()"), is(false));
    BatchError first = (BatchError) answers.get("getFirstError()");
    assertThat(first.getDetailedDescription(), is("order 8 has no lines"));
    // Record 8 failed in one step only, so its first and last errors are the same.
    assertThat(answers.get("getLastError()"), is(first));
    assertThat(answers.get("failureErrorForStep('validate')"), is(first));
    assertThat(((Map<?, ?>) answers.get("getStepErrors()")).get("validate"), is(first));

    assertThat(count(outcome, LOAD_PHASE_BEGIN), is(1));
    assertThat(count(outcome, STEP_RECORD_START), is(20));
    // Records 4 and 8.
    assertThat(count(outcome, STEP_RECORD_FAILED), is(2));
    assertThat(count(outcome, ON_COMPLETE_END), is(1));
    // Sent once for the instance, even with two records failing.
    assertThat(count(outcome, JOB_PROCESS_RECORDS_FAILED), is(1));
  }

  @Test
  public void aStepFinishesOncePerInstance() throws Exception {
    try (BatchExampleHost host = new BatchExampleHost(workingDirectory.getRoot())) {
      DefaultBatchStep step = host.step("only", null, null, event -> event);
      host.job("once", 5, -1, step);
      List<Object> stepEnds = new CopyOnWriteArrayList<>();
      host.getContext().getNotificationManager().registerListener((BatchNotificationListener) n -> {
        if (n.getAction().getActionId() == STEP_JOB_END) {
          stepEnds.add(n);
        }
      });
      host.start();
      // an executing instance whose records (none) have all reached the step; two blocks ending together both ask
      DefaultBatchJobInstance instance = new DefaultBatchJobInstance("i-1", "once", CoreEvent
          .builder(DefaultEventContext.create("once", null)).message(Message.of("")).build());
      instance.setStatus(BatchJobInstanceStatus.EXECUTING);
      // The second call must find the step already finished and send no second step end.
      step.finishIfCompleted(instance, null);
      step.finishIfCompleted(instance, null);
      assertThat(stepEnds.size(), is(1));
    }
  }

  private static int count(BatchFunctionsExample.Outcome outcome, int action) {
    // Notifications are counted by action name; an action never received counts 0.
    return outcome.notifications.getOrDefault(AbstractServerNotification.getActionName(action), 0);
  }
}
