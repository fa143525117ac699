/*
 * Runs the poll-driven batch config and checks it through the base class's shared doAssert.
 */
package com.garletia.mule.test.batch;

import org.junit.Test;

public class BatchSchedulerTestCase extends AbstractBatchMessageSourceTestCase {

  @Override
  protected String getConfigFile() {
    return "batch-poll-config.xml";
  }

  @Test
  public void poll() throws Exception {
    doAssert();
  }
}
