/*
 * Runs the batch job named history once, waits until it ends and checks that it succeeded, then
 * polls until the job instance store no longer holds that instance. During the test the history
 * expiration frequency system property is set to 1000, so expiry should happen within the prober's
 * timeout.
 */
package com.garletia.mule.test.batch;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;

public class BatchHistoryExpirationTestCase extends AbstractBatchTestCase {

  private static final String MULE_BATCH_HISTORY_EXPIRATION_FREQUENCY = "mule.batch.historyExpirationFrequency";

  private static final String JOB_NAME = "history";

  @Rule
  public SystemProperty historyExpirationFrequency= new SystemProperty(MULE_BATCH_HISTORY_EXPIRATION_FREQUENCY, "1000");

  @Override
  protected String getConfigFile() {
    return "batch-history-config.xml";
  }

  @Test
  public void expire() throws Exception {
    final BatchJobInstance jobInstance = getJob(JOB_NAME).execute(CoreEvent.builder(testEvent()).message(Message.of(createTestPayload())).build());
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    // Polls every 1000 ms for up to 5000 ms; the check fails with the describeFailure message if
    // the instance is still stored.
    PollingProber prober = new PollingProber(5000, 1000);
    prober.check(new Probe() {
      @Override
      public boolean isSatisfied() {
        return jobInstanceStore.getJobInstance(JOB_NAME, jobInstance.getId()) == null;
      }

      @Override
      public String describeFailure() {
        return "jobInstance was not expired";
      }
    });
  }

}
