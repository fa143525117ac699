/*
 * Checks the block size configured for each job and the notification counts it produces. Jobs are
 * executed directly on a test event, and the listener's progress and step-end counts are compared
 * with expected values.
 */
package com.garletia.mule.test.batch;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;

import java.util.List;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;

public class BatchBlockSizeTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "batch-block-size-config.xml";
  }

  @Test
  public void defaultBlockSize() throws Exception {
    // Three records fit in one block of 100, so one progress update is expected.
    assertNotifications("defaultBlockSize", 100, 1);
  }

  @Test
  public void customBlockSize() throws Exception {
    // A block size of 1 splits the three records into three blocks, giving three updates.
    assertNotifications("singleRecordBlockSize", 1, createTestPayload().size());
  }

  @Test
  public void contextPropertyBlockSize() throws Exception {
    assertNotifications("contextPropertyBlockSize", 50, 1);
  }

  @Test
  public void manyNotifications() throws Exception {
    List<String> payload = createRandomPayload(50000);
    // 50000 records in blocks of 500 give 100 blocks per step; with two steps, 200 progress
    // updates and two step-end notifications are expected.
    assertNotifications("singleRecordBlockSizeSeveralSteps", 500, 200, payload, 2);
  }

  private void assertNotifications(String jobName, int expectedBlockSize, int expectedNotificationsCount) throws Exception {
    assertNotifications(jobName, expectedBlockSize, expectedNotificationsCount, createTestPayload(), 1);
  }

  private void assertNotifications(String jobName, int expectedBlockSize, int expectedNotificationsCount, Object payload,
                                   int stepsCount)
      throws Exception {
    BatchJobAdapter job = getJob(jobName);
    Assert.assertThat(job.getBlockSize(), CoreMatchers.is(expectedBlockSize));

    // The job runs directly rather than through doTest, so executedBatch and jobInstance stay null
    // and the teardown flow verification and leak checks are skipped.
    job.execute(CoreEvent.builder(testEvent()).message(Message.of((payload))).build());

    awaitJobTermination();
    Assert.assertThat(wasJobSuccessful(), CoreMatchers.is(true));
    Assert.assertThat(listener.getProgressUpdate(), CoreMatchers.is(expectedNotificationsCount));
    Assert.assertThat(listener.getStepJobEnd(), CoreMatchers.is(stepsCount));
  }
}
