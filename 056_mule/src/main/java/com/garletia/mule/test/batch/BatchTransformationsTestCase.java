/*
 * Runs the batch-to-json configuration in two ways: as a fresh job started from testFlow, and as a
 * job rebuilt from a Kryo-serialized legacy instance and its records. In the second test the
 * records are dispatched to the instance's stepping queue within a new transaction context, and
 * the instance is stored. The test then waits for the job to end, checks that it succeeded, and
 * feeds the job instance from the listener's notification to the payloadToJson flow.
 */
package com.garletia.mule.test.batch;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.junit.Test;
import org.mule.runtime.api.serialization.ObjectSerializer;

@Feature("Batch module")
@Issue("W-15345812")
public class BatchTransformationsTestCase extends AbstractBatchTestCase {

  @Inject
  @Named("kryo.serializer")
  private ObjectSerializer kryoSerializer;

  @Override
  protected String getConfigFile() {
    return "batch-to-json.xml";
  }

  @Test
  public void fieldsCanBeAccessedByExpressionLanguage() throws Exception {
    flowRunner("testFlow").withPayload(createTestPayload()).run();
    awaitJobTermination();
    assertJobWasSuccessful();
  }

  @Test
  public void whenDeserializingLegacyBatchJobThenFieldsCanBeAccessedByExpressionLanguage() throws Exception {
    // Deserialize a legacy batch job instance and its records
    BatchJobInstanceAdapter legacyJobInstance = deserializeFromKryoResource("/LegacyBatchJobInstance.bin");
    Collection<Record> legacyRecords = deserializeFromKryoResource("/LegacyRecords.bin");

    // The transaction context is built from the deserialized instance and passed to dispatch, so
    // the legacy records are queued against that instance.
    BatchTransactionContext ctx = batchEngine.createTransactionContext(legacyJobInstance);
    batchEngine.getBatchQueueManager().steppingQueue(legacyJobInstance).dispatch(ctx, legacyRecords);
    batchEngine.getJobInstanceStore().store(legacyJobInstance);

    awaitJobTermination();
    assertJobWasSuccessful();

    // The instance comes from the listener's notification rather than the deserialized copy, so
    // the flow receives the job as it stands after the run.
    BatchJobInstance instance = listener.getNotification().getJobInstance();

    flowRunner("payloadToJson")
        .withPayload(instance)
        .run();
  }

  /**
   * Both legacy resources are read through the injected Kryo serializer.
   */
  private <T> T deserializeFromKryoResource(String resourceName) throws IOException {
    return deserializeFromResource(kryoSerializer, resourceName);
  }

  private <T> T deserializeFromResource(ObjectSerializer serializer, String resourceName) throws IOException {
    try (InputStream resourceAsStream = getClass().getResourceAsStream(resourceName)) {
      return serializer.getInternalProtocol().deserialize(resourceAsStream);
    }
  }

}
