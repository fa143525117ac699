/*
 * Runs two flows from one config that aggregate records while a variable is null, one set through
 * a core set-variable and one through an EE transform. Each run sends 100 random digit strings,
 * waits for the job, requires success and verifies the flow's assertions.
 */
package com.garletia.mule.test.batch;

import io.qameta.allure.Feature;
import io.qameta.allure.Features;
import io.qameta.allure.Issue;
import io.qameta.allure.Story;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.mule.tck.processor.FlowAssert;

@Features({@Feature("Core EE Components"), @Feature("Batch module")})
@Story("Transform")
@Issue("W-11825409")
public class AggregatorWithNullVariablesTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "aggregator-with-null-variable.xml";
  }

  @Test
  public void aggregatorWithNullVariableUsingCeSetVariable() throws Exception {
    executeAndAssert("aggregatorWithNullVariableUsingCeSetVariableFlow");
  }

  @Test
  public void aggregatorWithNullVariableUsingEeTransform() throws Exception {
   executeAndAssert("aggregatorWithNullVariableUsingEeTransformFlow");
  }

  private void executeAndAssert(String flowName) throws Exception {
    // 100 ten-digit random strings, enough to pass through the aggregator as a batch.
    doTest(flowName, createRandomPayload(100));
    awaitJobTermination();

    Assert.assertThat(wasJobSuccessful(), CoreMatchers.is(true));
    // Verified here as well as in teardown, because teardown verifies only the last executed flow.
    FlowAssert.verify(flowName);
  }

  @Override
  protected boolean isGracefulShutdown() {
    return true;
  }
}
