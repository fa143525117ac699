/*
 * Checks that async processing inside a batch step runs once per record. A static latch sized to
 * the payload is counted down by countDownLatch, and the test waits on it before waiting for the
 * job to succeed.
 */
package com.garletia.mule.test.batch;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class AsyncInStepTestCase extends AbstractBatchTestCase {

  /**
   * Static so the static countDownLatch method can reach it; reset for each test.
   */
  private static CountDownLatch latch;

  @Override
  protected String getConfigFile() {
    return "async-in-step-config.xml";
  }

  @Test
  public void testAsyncInStep() throws Exception {
    List<String> payload = createTestPayload();
    latch = new CountDownLatch(payload.size());
    doTest("asyncInStep", payload);
    // Fails unless all three countdowns happen within 40 seconds.
    Assert.assertThat(latch.await(TIMEOUT, TimeUnit.SECONDS), Matchers.is(true));
    awaitJobTermination();
    assertJobWasSuccessful();
  }

  /**
   * Counts down once per call and returns the payload unchanged.
   */
  public static Object countDownLatch(Object payload) {
    latch.countDown();
    return payload;
  }
}
