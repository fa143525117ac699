/*
 * Runs the batch flow 100 times and polls until the "out" test queue holds 100 pending events. A
 * lower count after the polling limit fails the test as possible stuck instances, and the failure
 * message reports how many instances completed.
 */
package com.garletia.mule.test.batch;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import jakarta.inject.Inject;

import org.junit.Test;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;
import org.mule.tests.api.TestQueueManager;

@Feature("Batch module")
public class BatchErrorDeadlockTestCase extends AbstractBatchTestCase {

  private static final String BATCH_FLOW = "batch-flow";

  @Inject
  private TestQueueManager queueManager;

  @Override
  protected String getConfigFile() {
    return "batch-error-deadlock.xml";
  }

  @Test
  @Description("Verifies that after the execution of 100 batch job instances, no batch job instance gets stuck.")
  @Issue("W-11702225")
  public void testRunningFlowDoesNotResultInDeadlock() throws Exception {
    // The probe compares with this count, so it must match the number of flow runs.
    int totalBatchJobInstances = 100;
    for (int i = 0; i < totalBatchJobInstances; i++) {
      flowRunner(BATCH_FLOW).withPayload("test").run();
    }
    // Checks every 100 ms for up to 10 s before failing.
    new PollingProber(10000, 100).check(new Probe() {

      @Override
      public boolean isSatisfied() {
        // Expects exactly one event on "out" per completed instance.
        return queueManager.countPendingEvents("out") == totalBatchJobInstances;
      }

      @Override
      public String describeFailure() {
        return "Some batch job instances did not complete. Possible deadlock. Batch job instances completed: "
            + queueManager.countPendingEvents("out");
      }
    });
  }
}
