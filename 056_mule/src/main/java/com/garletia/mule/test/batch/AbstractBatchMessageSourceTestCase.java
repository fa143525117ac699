/*
 * Base for batch tests whose steps record each record's payload into a shared static list. doSetUp
 * rebuilds that list and the three-item expected payload before each test. doAssert then waits for
 * the job, checks that it succeeded and that one value was recorded per expected item, and checks
 * that each value is a lower|UPPER pipe pair.
 */
package com.garletia.mule.test.batch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;

public abstract class AbstractBatchMessageSourceTestCase extends AbstractBatchTestCase {

  protected static List<Serializable> payloads;
  protected List<String> testPayload;

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    // Static so the nested static recorder, which has no reference to the test instance, can
    // append to it; it is recreated for every test.
    payloads = new ArrayList<>();
    testPayload = createTestPayload();
  }

  protected void doAssert() throws Exception {
    awaitJobTermination();
    Assert.assertThat(wasJobSuccessful(), Matchers.is(true));
    Assert.assertThat(payloads.size(), Matchers.is(testPayload.size()));
    assertUpperCasePipes(payloads);
  }

  public static final class BatchMessageSourceResultRecorder extends BatchResultRecorder {

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      // The payload value is cast to Serializable, so a non-serializable value raises
      // ClassCastException here.
      payloads.add((Serializable) event.getMessage().getPayload().getValue());
      // The parent recorder adds the record to resultRecords first; then the outgoing message's
      // value is replaced by the whole accumulated list.
      return CoreEvent.builder(super.process(event)).message(Message.builder(event.getMessage())
          .value(payloads)
          .build())
          .build();
    }
  }
}
