/*
 * Runs batchPayloadsSerializationFlow with the test payload, waits for the job to terminate and
 * asserts it succeeded. TestPayloadSerializer is a processor that serializes the current payload
 * with two injected serializers and returns the event unchanged, so any serialization exception
 * propagates out of process.
 */
package com.garletia.mule.test.batch;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.junit.Test;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

@Feature("Batch module")
@Issue("W-15345812")
public class BatchPayloadsSerializationTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "batch-payloads-serialization.xml";
  }

  @Test
  public void batchPayloadsSerialization() throws Exception {
    flowRunner("batchPayloadsSerializationFlow")
        .withPayload(createTestPayload())
        .run();

    awaitJobTermination();
    assertJobWasSuccessful();
  }


  public static class TestPayloadSerializer implements Processor {

    @Inject
    @Named("kryo.serializer")
    private ObjectSerializer kryoSerializer;

    @Inject
    @Named("_muleDefaultObjectSerializer")
    private ObjectSerializer defaultSerializer;

    @Override
    public CoreEvent process(CoreEvent event) {
      // The serialized output is discarded; the call only matters for whether it throws on this
      // payload, first with the default serializer, then with Kryo.
      defaultSerializer.getInternalProtocol().serialize(event.getMessage().getPayload());
      kryoSerializer.getInternalProtocol().serialize(event.getMessage().getPayload());
      return event;
    }
  }
}
