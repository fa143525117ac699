/*
 * Stops a batch job or its flow in mid-run and checks how many records reach an aggregator or the
 * flow afterwards. doSetUp resets the static flags and latches, then registers a blocking
 * StopListener, which stops the running job instance on its first progress update and releases
 * stoppedLatch. The static nested processors run inside the configured flows and share state with
 * the test through static fields. StopFlowMessageProcessor releases stopLatch on its 50th record,
 * and AggregatorMessageProcessor adds the size of each list or sized payload to
 * stoppedInvocations, which the tests then assert.
 */
package com.garletia.mule.test.batch;

import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotificationListener;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import io.qameta.allure.Description;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.streaming.HasSize;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchStopTestCase extends AbstractBatchTestCase {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchStopTestCase.class);

  private static final int STOP_AWAIT_TIMEOUT_SECS = 10;

  /**
   * Static so the listener and the static nested processors can reach them; doSetUp assigns fresh
   * latches before each test, so a latch counted down by an earlier test cannot release a wait
   * early.
   */
  private static boolean stopped;
  private static Thread stoppingThread;
  private static Latch stopLatch = new Latch();
  private static Latch stoppedLatch = new Latch();

  private StopListener stopListener;

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();

    stopped = false;
    stopLatch = new Latch();
    stoppedLatch = new Latch();
    stopListener = new StopListener();
    stoppedInvocations = 0;
    jobInstance = null;
    batchManager = (BatchManager) registry.lookupByName("batch.manager").get();

    // Registered only after every field it reads has been reset, so an early notification sees
    // stopped as false and the new latch.
    notificationListenerRegistry.registerListener(stopListener);
  }

  @Override
  protected String getConfigFile() {
    return "batch-stop-config.xml";
  }

  @Test
  public void aggregatorFlushedUponStop() throws Exception {
    // The aggregator must have received at least one full block of records, with the block size
    // taken from the job itself.
    assertAggregatorIsFlushedUponStop("aggregatorFlushedUponStop",
                                      Matchers.greaterThanOrEqualTo(getJob("aggregatorFlushedUponStop").getBlockSize()));
  }

  @Test
  public void streamingAggregatorFlushedUponStop() throws Exception {
    assertAggregatorIsFlushedUponStop("streamingAggregatorFlushedUponStop", CoreMatchers.is(0));
  }

  private void assertAggregatorIsFlushedUponStop(String jobName, Matcher<Integer> stoppedInvocationsMatcher) throws Exception {
    int payloadSize = 1000;

    jobInstance = doTest(jobName, createRandomPayload(payloadSize));
    awaitJobTermination();

    // The listener counts this latch down after its stop call. The wait is bounded at 10 seconds
    // and its result is ignored, so a stop that never happened shows up only through the matcher.
    stoppedLatch.await(STOP_AWAIT_TIMEOUT_SECS, TimeUnit.SECONDS);
    Assert.assertThat(stoppedInvocations, stoppedInvocationsMatcher);
  }

  @Description("Batch work is not dispatched for batch jobs in stopped flows")
  @Test
  public void stopFlowStopsDispatching() throws Exception {
    int payloadSize = 1000;

    jobInstance = doTest("stopFlowStopsDispatching", createRandomPayload(payloadSize));

    // Await for the first elements to be processed
    stopLatch.await(STOP_AWAIT_TIMEOUT_SECS, TimeUnit.SECONDS);

    // Stop the flow
    LifecycleUtils.stopIfNeeded(locator.find(Location.builder().globalName("stopFlowStopsDispatching").build()).get());
    // The flag is set only after the flow stop returns, so countAfterStop counts just the records
    // processed from then on; the assertion expects none.
    StopFlowMessageProcessor.flowStopped.set(true);
    Assert.assertThat(StopFlowMessageProcessor.countAfterStop.get(), CoreMatchers.is(0));
  }

  @Override
  protected boolean isTestMemoryLeaks() {
    return false;
  }

  /**
   * isBlocking returns true and onNotification is synchronized, so concurrent progress updates
   * call stop at most once per test, and the first success sets stopped. If stop throws, the error
   * is logged, stopped stays false and the next progress update tries again.
   */
  private class StopListener implements BatchNotificationListener {

    @Override
    public boolean isBlocking() {
      return true;
    }

    @Override
    public synchronized void onNotification(CustomNotification notification) {
      if (notification.getAction().getActionId() == BatchNotification.PROGRESS_UPDATE && !stopped) {
        try {
          batchManager.stop(((BatchNotification) notification).getJobInstance().getOwnerJobName(),
                            ((BatchNotification) notification).getJobInstance().getId());
          stopped = true;
          stoppedLatch.countDown();
        } catch (Exception e) {
          LOGGER.error("Exception stopping context", e);
        }
      }
    }
  }

  /**
   * Shared with the static processors; doSetUp zeroes the count and clears jobInstance before each
   * test.
   */
  private static int stoppedInvocations = 0;
  private static BatchJobInstanceAdapter jobInstance;
  private static BatchManager batchManager;

  public static class StopMessageProcessor extends AbstractComponent implements Processor {

    private final AtomicInteger count = new AtomicInteger(0);

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      // The stopping thread skips the wait. The check reads the count before this call's
      // increment, so the 52nd call sees 51 and waits up to 10 seconds for stoppedLatch.
      if (stoppingThread != Thread.currentThread()) {
        if (count.get() > 50) {
          try {
            stoppedLatch.await(STOP_AWAIT_TIMEOUT_SECS, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            Thread.interrupted();
            throw new DefaultMuleException(e);
          }
        }
      }

      // While jobInstance is null, && skips incrementAndGet, so the count stays at 0 and nothing
      // waits. Exactly one call sees 50, and that thread becomes stoppingThread and stops the job.
      if (jobInstance != null && count.incrementAndGet() == 50) {
        stoppingThread = Thread.currentThread();
        batchManager.stop(jobInstance.getOwnerJobName(), jobInstance.getId());
      }

      return event;
    }

  }

  public static class StopFlowMessageProcessor extends AbstractComponent implements Processor {

    private final AtomicInteger count = new AtomicInteger(0);
    public static AtomicInteger countAfterStop = new AtomicInteger(0);
    public static AtomicBoolean flowStopped = new AtomicBoolean(false);

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      // incrementAndGet lets exactly one call see 50, so stopLatch is counted down once, which
      // lets stopFlowStopsDispatching go on to stop the flow.
      if (count.incrementAndGet() == 50) {
        stopLatch.countDown();
      }

      if (flowStopped.get()) {
        countAfterStop.incrementAndGet();
      }

      return event;
    }
  }

  public static class AggregatorMessageProcessor extends AbstractComponent implements Processor {

    @Override
    public synchronized CoreEvent process(CoreEvent event) throws MuleException {
      Object payload = event.getMessage().getPayload().getValue();

      if (payload instanceof List) {
        stoppedInvocations += ((List) payload).size();
      } else if (payload instanceof HasSize) {
        stoppedInvocations += ((HasSize) payload).getSize();
      }

      return event;
    }

  }
}
