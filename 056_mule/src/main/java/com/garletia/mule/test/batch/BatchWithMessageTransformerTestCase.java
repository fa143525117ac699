/*
 * Runs the messageTransformer job on the test payload, waits for it to end, and asserts both that
 * the job succeeded and that the flow's own checks pass through FlowAssert.
 */
package com.garletia.mule.test.batch;

import junit.framework.Assert;

import org.junit.Test;
import org.mule.tck.processor.FlowAssert;

public class BatchWithMessageTransformerTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "batch-message-transformer-config.xml";
  }

  @Test
  public void messageTransformer() throws Exception {
    doTest("messageTransformer", createTestPayload());
    awaitJobTermination();

    Assert.assertTrue(wasJobSuccessful());
    FlowAssert.verify("messageTransformer");
  }

}
