/*
 * Runs the httpFailure flow with a one-item list and waits for the batch job to end. It then
 * checks that every result record passed the exceptionAssertions step without errors, while the
 * job as a whole is reported as failed.
 */
package com.garletia.mule.test.batch;

import io.qameta.allure.Feature;

import java.util.Collections;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.mule.tck.processor.FlowAssert;

@Feature("Batch module")
public class BatchHttpFailureSerializationTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "http-failure.xml";
  }

  @Test
  public void batchPayloadsSerialization() throws Exception {
    // runNoVerify defers the flow's assertion check, which FlowAssert.verify performs at the end
    // once the job has terminated.
    flowRunner("httpFailure").withPayload(Collections.singletonList("Apple")).runNoVerify();

    awaitJobTermination();

    resultRecords.forEach(r -> assertStepWithoutErrors(r, "exceptionAssertions"));

    MatcherAssert.assertThat(wasJobSuccessful(), CoreMatchers.is(false));
    FlowAssert.verify("httpFailure");
  }

}
