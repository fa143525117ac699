/*
 * Checks that one job blocked in its on-complete phase does not stop a second job from running up
 * to its own on-complete. noBlock starts neverEndingOnComplete and waits until the listener sees
 * its ON_COMPLETE_BEGIN, which releases latchForIdempotentJobs. It then starts idempotent and
 * waits for that job's on-complete start to release latchForOnComplete. That same release also
 * unblocks BlockMessageProcessor, so both jobs can finish before awaitJobTermination. The latches
 * are static and never recreated, so each can be released only once per JVM run.
 */
package com.garletia.mule.test.batch;

import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.ON_COMPLETE_BEGIN;
import static org.mule.runtime.api.message.Message.of;
import static org.mule.runtime.core.api.event.CoreEvent.builder;

import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotificationListener;

import org.junit.After;
import org.junit.Test;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

/**
 * Ensures that when the on complete phase is blocked, the driver thread is not locked.
 */
public class BatchNoBlockingOnCompleteTestCase extends AbstractBatchTestCase {

  private static final String NEVER_ENDING_ON_COMPLETE_JOB = "neverEndingOnComplete";
  private static final String IDEMPOTENT_JOB = "idempotent";
  private static Latch latchForIdempotentJobs = new Latch();
  // releasing this latch will allow the on complete phase to continue
  private static Latch latchForOnComplete = new Latch();

  @Override
  protected String getConfigFile() {
    return "batch-no-block-when-on-complete.xml";
  }

  @Override
  protected void doSetUp() throws Exception {
    registerOnCompleteListener();
    super.doSetUp();
  }

  @Test
  public void noBlock() throws Exception {
    // The second job starts only after the first has reached on-complete, so any progress the
    // second makes happens while the first is still blocked.
    getJob(NEVER_ENDING_ON_COMPLETE_JOB).execute(builder(testEvent()).message(of(createTestPayload())).build());
    latchForIdempotentJobs.await();
    getJob(IDEMPOTENT_JOB).execute(builder(testEvent()).message(of(createTestPayload())).build());
    // Returns only once idempotent has started its on-complete, which proves it was not held up by
    // the blocked job.
    latchForOnComplete.await();
    awaitJobTermination();
  }

  private void registerOnCompleteListener() {
    notificationListenerRegistry.registerListener((BatchNotificationListener) notification -> {
      CustomNotification customNotification = (CustomNotification) notification;
      // Only ON_COMPLETE_BEGIN matters; all other batch notifications are ignored.
      if (customNotification.getAction().getActionId() == ON_COMPLETE_BEGIN) {
        BatchNotification batchNotification = (BatchNotification) customNotification;
        // Any job other than neverEndingOnComplete that reaches on-complete releases
        // latchForOnComplete.
        if (batchNotification.getJobInstance().getOwnerJobName().equals(NEVER_ENDING_ON_COMPLETE_JOB)) {
          latchForIdempotentJobs.release();
        } else {
          latchForOnComplete.release();
        }
      }
    });
  }

  @After
  public void tearDown() throws Exception {
    // Releases the latch even if the test failed early, so no thread stays parked in
    // BlockMessageProcessor.
    latchForOnComplete.release();
  }

  /**
   * Parks the calling thread until latchForOnComplete is released, then returns the event
   * unchanged; an interrupt or other failure while waiting is rethrown as a RuntimeException.
   */
  public static class BlockMessageProcessor implements Processor {

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      try {
        latchForOnComplete.await();
        return event;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

}
