/*
 * Checks that each batch job in the scheduling config uses the expected scheduling strategy class,
 * and that the ordered sequential job processes its instances in creation order. For the ordering
 * test, the test method resets the shared static latch and id fields, starts two job instances,
 * and waits on the latch. The processor records each instance id it sees into those same fields.
 * The test then compares the recorded ids with the instances it created.
 */
package com.garletia.mule.test.batch.scheduling;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.test.batch.AbstractBatchTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.tck.probe.PollingProber;

public class BatchSchedulingTestCase extends AbstractBatchTestCase {

  /**
   * Shared by the test thread and the processor; it is reset before each ordering run and counted
   * down once per processor call.
   */
  private static CountDownLatch latch;
  /**
   * Job instance ids in the order the processor first saw them; null until recorded.
   */
  private static String jobId1;
  private static String jobId2;

  /**
   * Records the ids of the first two distinct job instances that reach it and fails on any further execution.
   */
  public static class OrderedScheduleTestProcessor extends AbstractComponent implements Processor {

    /**
     * Synchronized so that calls on the same processor instance cannot both see jobId1 as null.
     */
    @Override
    public synchronized CoreEvent process(CoreEvent event) throws MuleException {
      // The cast assumes the batchJobInstanceId variable holds a TypedValue wrapping a String.
      String jobInstanceId = (String) ((TypedValue) event.getVariables().get("batchJobInstanceId")).getValue();
      try {
        // Example: a call with id A sets jobId1 to A, then B sets jobId2 to B; a repeated A, or
        // any third call, fails.
        if (jobId1 == null) {
          jobId1 = jobInstanceId;
        } else if (jobId2 == null && !jobInstanceId.equals(jobId1)) {
          jobId2 = jobInstanceId;
        } else {
          Assert.fail("Executed three times");
        }
      } finally {
        // Counting down in finally releases the waiting test even when the assertion fails.
        latch.countDown();
      }
      return event;
    }
  }

  @Override
  protected String getConfigFile() {
    return "scheduling/batch-scheduling-config.xml";
  }

  @Test
  public void defaultScheduling() throws Exception {
    assertStrategyClass("defaultScheduling",
                        "com.garletia.mule.runtime.module.batch.internal.scheduling.CreationTimeSequentialSchedulingStrategy");
  }

  @Test
  public void orderedSequential() throws Exception {
    assertStrategyClass("orderedSequential",
                        "com.garletia.mule.runtime.module.batch.internal.scheduling.CreationTimeSequentialSchedulingStrategy");
    // A count of 2 matches the two expected processor calls; it must be set before the jobs start.
    latch = new CountDownLatch(2);
    jobId1 = null;
    jobId2 = null;
    int id = 0;
    // The ids "1" and "2" go into the event as the id variable.
    BatchJobInstance jobInstance1 = runOrderedJob(String.valueOf(++id));
    BatchJobInstance jobInstance2 = runOrderedJob(String.valueOf(++id));
    Assert.assertTrue(latch.await(40L, TimeUnit.SECONDS));
    PollingProber prober = new PollingProber(TimeUnit.SECONDS.toMillis(40), 100);
    PollingProber.probe(() -> jobId1 != null && jobId2 != null);
    // Equal ids mean that the instance created first also ran first.
    junit.framework.Assert.assertEquals(jobInstance1.getId(), jobId1);
    junit.framework.Assert.assertEquals(jobInstance2.getId(), jobId2);
  }

  private BatchJobInstance runOrderedJob(String id) throws Exception {
    BatchJobAdapter batchJob = (BatchJobAdapter) batchEngine.getJob("orderedSequential").get();
    CoreEvent event = CoreEvent.builder(testEvent()).addVariable("id", id).message(Message.of(createTestPayload())).build();
    return batchJob.execute(event);
  }

  @Test
  public void roundRobin() throws Exception {
    assertStrategyClass("roundRobin",
                        "com.garletia.mule.runtime.module.batch.internal.scheduling.RoundRobinBatchJobSchedulingStrategy");
  }

  private void assertStrategyClass(String jobName, String className) throws Exception {
    BatchJobAdapter job = (BatchJobAdapter) batchEngine.getJob(jobName).get();
    // Compares the runtime class name of the job's strategy with the expected name.
    Assert.assertSame(className, ((Object) job.getBatchJobInstanceSchedulingStrategy()).getClass().getName());
  }

}
