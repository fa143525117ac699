/*
 * Starts the Batch_Job job directly with a copy of the test event whose message carries the test
 * payload. It then polls until the batch engine's queue manager reports no brokers left after a
 * step has failed.
 */
package com.garletia.mule.test.batch;

import static org.junit.Assert.assertEquals;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import org.junit.Test;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;

/**
 * Verifies batch executor error handling.
 */
@Feature("Batch module")
public class BatchQueueFileStoreTestCase extends AbstractBatchTestCase {

  private static final String BATCH_JOB = "Batch_Job";
  private static final String CONFIG_FILE = "batch-queue-file-store.xml";

  @Override
  protected String getConfigFile() {
    return CONFIG_FILE;
  }

  @Test
  @Issue("W-15546969")
  @Description("Verifies that after the execution of a failed batch step, the queue is empty.")
  public void whenABatchStepFailsTheQueueIsEmptied() throws Exception {
    getJob(BATCH_JOB).execute(CoreEvent.builder(testEvent()).message(Message.of(createTestPayload())).build());

    // The probe is retried every 100 ms for up to 10000 ms. A failed assertEquals inside the
    // lambda counts as not yet satisfied, so the test only fails if the broker count never reaches
    // zero in that window.
    new PollingProber(10000, 100).check(new JUnitLambdaProbe(() -> {
      assertEquals(batchEngine.getBatchQueueManager().brokersSize(), 0l);
      return true;
    }));
  }

}
