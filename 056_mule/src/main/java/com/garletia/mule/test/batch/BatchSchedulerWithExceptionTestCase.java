/*
 * Starts no flow itself: it waits for the job that the loaded config starts on its own to
 * terminate, then asserts that job did not succeed.
 */
package com.garletia.mule.test.batch;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BatchSchedulerWithExceptionTestCase extends AbstractBatchMessageSourceTestCase {

  @Override
  protected String getConfigFile() {
    return "batch-poll-exception-config.xml";
  }

  @Test
  public void schedulerWithException() throws Exception {
    awaitJobTermination();
    assertFalse(wasJobSuccessful());
  }
}
