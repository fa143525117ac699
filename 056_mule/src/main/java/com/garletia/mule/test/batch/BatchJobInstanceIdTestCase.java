/*
 * Tests how batch job instance ids are set. The idExpression job takes its id from the id variable
 * of the launching event that getEvent builds, while the defaultInstanceId flow lets the job
 * generate an id in UUID form. A repeated id, a blank id and an id of the wrong type are each
 * expected to fail with MuleRuntimeException. InstanceIdCaptor copies the batchJobInstanceId
 * variable into a static field, which doSetUp clears before each test.
 */
package com.garletia.mule.test.batch;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.tck.testmodels.fruit.Apple;

public class BatchJobInstanceIdTestCase extends AbstractBatchTestCase {

  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  private static String capturedInstanceId;

  @Override
  protected String getConfigFile() {
    return "batch-job-instance-id-config.xml";
  }

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    capturedInstanceId = null;
  }

  @Test
  public void jobInstanceExpression() throws Exception {
    String jobInstanceId = "Look at me.. I'm custom!";
    BatchJobAdapter job = getJob("idExpression");
    BatchJobInstance jobInstance = job.execute(getEvent(jobInstanceId));
    awaitJobTermination();
    Assert.assertThat(jobInstance.getId(), CoreMatchers.is(jobInstanceId));
  }

  @Test
  public void repeatedId() throws Exception {
    jobInstanceExpression();

    // The expectations are set only after the first run, so that run must still succeed; the
    // second run reuses the same id and must fail with a MuleRuntimeException caused by
    // IllegalStateException.
    expectedException.expect(MuleRuntimeException.class);
    expectedException.expectCause(Matchers.instanceOf(IllegalStateException.class));

    jobInstanceExpression();
  }

  @Test
  public void blankId() throws Exception {
    BatchJobAdapter job = getJob("idExpression");

    expectedException.expect(MuleRuntimeException.class);

    // An empty string is rejected as an id when execute is called.
    job.execute(getEvent(""));
  }

  @Test
  public void invalidTypeId() throws Exception {
    BatchJobAdapter job = getJob("idExpression");

    expectedException.expect(MuleRuntimeException.class);

    // A non-string object such as an Apple is refused as an id, so execute fails.
    job.execute(getEvent(new Apple()));
  }

  @Test
  public void instanceIdAvailableInStep() throws Exception {
    flowRunner("defaultInstanceId").withPayload(createTestPayload()).run();
    awaitJobTermination();
    Assert.assertThat(capturedInstanceId, CoreMatchers.is(CoreMatchers.notNullValue()));
    assertUUID(capturedInstanceId);
  }

  @Test
  public void defaultInstanceId() throws Exception {
    CoreEvent event = flowRunner("defaultInstanceId").withPayload(createTestPayload()).run();
    BatchJobInstance jobInstance = (BatchJobInstance) event.getMessage().getPayload().getValue();
    Assert.assertThat(jobInstance, CoreMatchers.is(CoreMatchers.notNullValue()));
    assertUUID(jobInstance.getId());
    // Awaited so that the job started here ends before the test finishes.
    awaitJobTermination();
  }

  private void assertUUID(String id) {
    // Checks only that the id splits on hyphens into five groups, as the 8-4-4-4-12 UUID text form
    // does; characters and group lengths are not checked.
    Assert.assertThat(id.split("-").length, CoreMatchers.is(5));
  }

  private CoreEvent getEvent(Object jobInstanceId) throws Exception {
    // A copy of testEvent with its message replaced by the test payload and the candidate id
    // stored in the id variable.
    return CoreEvent.builder(testEvent()).message(Message.of(createTestPayload())).addVariable("id", jobInstanceId).build();
  }

  public static class InstanceIdCaptor extends AbstractComponent implements Processor {

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      // Reads the variable without a null check, so every event this processor handles must carry
      // batchJobInstanceId.
      capturedInstanceId = event.getVariables().get("batchJobInstanceId").getValue().toString();
      return event;
    }
  }
}
