/*
 * Checks that batch job instances and job results stored as serialized binary resources for
 * several versions can be read back and rendered. Each parameter pair names a serializer and a
 * version. setup chooses the injected default or Kryo serializer and a file-name suffix. Each test
 * formats a resource name, deserializes it through the serializer's internal protocol, asserts the
 * object's concrete types and record counts, and then runs the payloadToJson flow with it as
 * payload.
 */
package com.garletia.mule.test.batch;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchStepResult;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.TypeSafeMatcher;
import org.junit.Before;
import org.junit.Test;
import org.junit.runners.Parameterized;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.error.Errors;
import org.mule.test.runner.RunnerDelegateTo;

@Feature("Batch module")
@Issue("W-15345812")
@RunnerDelegateTo(Parameterized.class)
public class BatchTransformationsCompatibilityTestCase extends AbstractBatchTestCase {

  /**
   * The first %s is the serializer suffix and the second is the version. So kryo with 46x reads
   * "/BatchJobInstancePayloadKryo-46x.bin", and default with 45x reads
   * "/BatchJobInstancePayload-45x.bin".
   */
  private static final String RESOURCE_NAME_BATCH_JOB_INSTANCE_PAYLOAD = "/BatchJobInstancePayload%s-%s.bin";
  private static final String RESOURCE_NAME_BATCH_JOB_RESULT_PAYLOAD = "/BatchJobResultPayload%s-%s.bin";

  @Inject
  @Named("kryo.serializer")
  private ObjectSerializer kryoSerializer;

  @Inject
  @Named("_muleDefaultObjectSerializer")
  private ObjectSerializer defaultSerializer;

  private final String serializerName;
  private final String version;

  private ObjectSerializer selectedSerializer;
  private String serializerSuffix;


  /**
   * Five serializer and version pairs, with 410x paired only with the default serializer; the name
   * pattern labels each run, for example "kryo-46x".
   */
  @Parameterized.Parameters(name = "{0}-{1}")
  public static Collection<Object[]> parameters() {
    return Arrays.asList(new Object[][]{
        {"default", "45x"},
        {"kryo", "45x"},
        {"default", "46x"},
        {"kryo", "46x"},
        {"default", "410x"},
    });
  }

  public BatchTransformationsCompatibilityTestCase(String serializerName, String version) {
    this.serializerName = serializerName;
    this.version = version;
  }

  @Before
  public void setup() {
    // Any name other than "kryo" falls back to the default serializer with an empty suffix, so its
    // resource names carry no serializer part.
    if (serializerName.equals("kryo")) {
      selectedSerializer = kryoSerializer;
      serializerSuffix = "Kryo";
    } else {
      selectedSerializer = defaultSerializer;
      serializerSuffix = "";
    }
  }

  @Override
  protected String getConfigFile() {
    return "batch-to-json.xml";
  }

  @Test
  public void whenDeserializingBatchJobInstancePayloadThenFieldsCanBeAccessedByExpressionLanguage() throws Exception {
    String resName = String.format(RESOURCE_NAME_BATCH_JOB_INSTANCE_PAYLOAD, serializerSuffix, version);
    deserializeJobInstancePayloadAndRunPayloadToJson(selectedSerializer, resName);
  }

  @Test
  public void whenDeserializingBatchJobResultPayloadThenFieldsCanBeAccessedByExpressionLanguage() throws Exception {
    String resName = String.format(RESOURCE_NAME_BATCH_JOB_RESULT_PAYLOAD, serializerSuffix, version);
    deserializeJobResultPayloadAndRunPayloadToJson(selectedSerializer, resName);
  }

  private void deserializeJobInstancePayloadAndRunPayloadToJson(ObjectSerializer serializer, String resourceName)
      throws Exception {
    TypedValue<BatchJobInstance> legacyJobInstance = deserializeFromResource(serializer, resourceName);
    assertExpectedJobInstance(legacyJobInstance.getValue());

    // The flow's output is not asserted; the test only needs the run to complete with the
    // deserialized value as payload.
    flowRunner("payloadToJson")
        .withPayload(legacyJobInstance)
        .run();
  }

  private void deserializeJobResultPayloadAndRunPayloadToJson(ObjectSerializer serializer, String resourceName)
      throws Exception {
    TypedValue<BatchJobResult> legacyJobResult = deserializeFromResource(serializer, resourceName);

    // The 410x result is checked with assertErrors, which expects three failed records in
    // toJsonStep. The other versions must show 3 processed records and no failures.
    if (version.equals("410x")) {
      assertErrors(legacyJobResult.getValue());
    } else {
      assertExpectedJobResult(legacyJobResult.getValue(), 3);
    }

    flowRunner("payloadToJson")
        .withPayload(legacyJobResult)
        .run();
  }

  /**
   * toJsonStep must have received 3 records, failed all 3 and succeeded with none. Its error-count
   * map must hold a single entry: the core BATCH error type mapped to 3.
   */
  private void assertErrors(BatchJobResult result) {
    BatchStepResult toJsonStep = result.getResultForStep("toJsonStep");
    assertExpectedStepResult(toJsonStep);

    MatcherAssert.assertThat(toJsonStep.getReceivedRecords(), CoreMatchers.is(3L));
    MatcherAssert.assertThat(toJsonStep.getFailedRecords(), CoreMatchers.is(3L));
    MatcherAssert.assertThat(toJsonStep.getSuccessfulRecords(), CoreMatchers.is(0L));

    MatcherAssert.assertThat(toJsonStep.getErrorSummary().getErrorsCount(),
                             Matchers.allOf(
                                            Matchers.aMapWithSize(1),
                                            Matchers.hasEntry(errorTypeMatcher(Errors.CORE_NAMESPACE_NAME, "BATCH"),
                                                              CoreMatchers.is(3L))));
  }

  /**
   * Matches an ErrorType only when both its namespace and its identifier equal the given strings;
   * a mismatch is reported as <namespace:identifier>.
   */
  public static Matcher<ErrorType> errorTypeMatcher(final String namespace, final String identifier) {
    return new TypeSafeMatcher<ErrorType>() {

      @Override
      protected boolean matchesSafely(ErrorType errorType) {
        return namespace.equals(errorType.getNamespace()) && identifier.equals(errorType.getIdentifier());
      }

      @Override
      public void describeTo(Description description) {
        description.appendText(String.format("<%s:%s>", namespace, identifier));
      }
    };
  }

  private void assertExpectedJobInstance(BatchJobInstance jobInstance) {

    MatcherAssert.assertThat(jobInstance, CoreMatchers.instanceOf(ImmutableBatchJobInstance.class));
    MatcherAssert.assertThat(jobInstance.getStatus(), CoreMatchers.is(BatchJobInstanceStatus.EXECUTING));
    MatcherAssert.assertThat(jobInstance.getRecordCount(), CoreMatchers.is(3L));
    // A job instance still in EXECUTING carries a result with 0 processed records, so its step
    // results are not looked up.
    assertExpectedJobResult(jobInstance.getResult(), 0L);
  }

  /**
   * Loaded and failed counts are fixed at 3 and 0; only the processed count varies by caller, 0
   * for an instance and 3 for a finished result.
   */
  private void assertExpectedJobResult(BatchJobResult jobResult, long expectedProcessedRecords) {
    MatcherAssert.assertThat(jobResult, CoreMatchers.instanceOf(ImmutableBatchJobResult.class));
    MatcherAssert.assertThat(jobResult.getFailedRecords(), CoreMatchers.is(0L));
    MatcherAssert.assertThat(jobResult.getLoadedRecords(), CoreMatchers.is(3L));
    MatcherAssert.assertThat(jobResult.getProcessedRecords(), CoreMatchers.is(expectedProcessedRecords));

    // Step results are looked up only when records were processed, and then both toJsonStep and
    // emptyStep must be present as immutable results.
    if (expectedProcessedRecords > 0) {
      BatchStepResult toJsonStep = jobResult.getResultForStep("toJsonStep");
      assertExpectedStepResult(toJsonStep);

      BatchStepResult emptyStep = jobResult.getResultForStep("emptyStep");
      assertExpectedStepResult(emptyStep);
    }

  }

  /**
   * Checks only the concrete immutable types of the step result and its exception and error
   * summaries, not their contents.
   */
  private void assertExpectedStepResult(BatchStepResult stepResult) {
    MatcherAssert.assertThat(stepResult, CoreMatchers.instanceOf(ImmutableBatchStepResult.class));
    MatcherAssert.assertThat(stepResult.getExceptionSummary(),
                             CoreMatchers.instanceOf(ImmutableBatchStepExceptionSummary.class));
    MatcherAssert.assertThat(stepResult.getErrorSummary(), CoreMatchers.instanceOf(ImmutableBatchStepErrorSummary.class));
  }

  private <T> T deserializeFromResource(ObjectSerializer serializer, String resourceName) throws IOException {
    // try-with-resources closes the resource stream whether deserialization returns or throws.
    try (InputStream resourceAsStream = getClass().getResourceAsStream(resourceName)) {
      return serializer.getInternalProtocol().deserialize(resourceAsStream);
    }
  }

}
