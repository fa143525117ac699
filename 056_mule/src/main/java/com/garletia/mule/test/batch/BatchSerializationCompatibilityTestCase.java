/*
 * Reads Kryo-serialized fixture files from the classpath and checks that the rebuilt batch records
 * and job instances still expose the same payloads, variables, per-step exceptions, step errors
 * and result counters. Each test names one or more fixture resources. The assert helpers load each
 * one through deserialize, check its class, then walk the object graph field by field.
 * errorTypeMatcher compares error types by namespace and identifier strings only, so any ErrorType
 * implementation carrying matching strings passes.
 */
package com.garletia.mule.test.batch;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.aMapWithSize;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.mule.runtime.core.api.error.Errors.CORE_NAMESPACE_NAME;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.exception.BatchException;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.junit.Test;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.privileged.exception.MessagingException;
import org.mule.tck.size.SmallTest;

/**
 * Verifies Kryo deserialization over serialized files have not changed
 */
@Feature("Kryo serialization")
@SmallTest
@Issue("W-19607093")
public class BatchSerializationCompatibilityTestCase extends AbstractBatchTestCase {

  /**
   * Expected message of the HTTP connectivity failure held in the fixtures; it is checked both as
   * an exception message and as the description and detailed description of the HTTP step errors.
   */
  private static final String HTTP_ERROR_DESCRIPTION = "HTTP GET on resource 'http://localhost:8081/' failed: Connection refused.";
  /**
   * Failing-component strings the step errors must report, pairing a processor path with a config
   * file and line reference; they are compared by exact equality, so any change in format fails
   * the check.
   */
  private static final String EXTENSION_ERROR_STEP_ERROR_LOCATION =
      "errors/processors/0/route/0/route/0/processors/0 @ RecordErrorHandlingTestCase#errorFunctions:record-error-handling-config.xml:343";
  private static final String ILLEGAL_ARGUMENT_STEP_ERROR_LOCATION =
      "errors/processors/0/route/0/route/1/processors/0 @ RecordErrorHandlingTestCase#errorFunctions:record-error-handling-config.xml:346";
  private static final String AGGREGATOR_ERROR_LOCATION =
      "errors/processors/0/route/0/route/2/aggregator/processors/0 @ RecordErrorHandlingTestCase#errorFunctions:record-error-handling-config.xml:350";
  /**
   * DSL source text compared exactly against BatchError.getDslSource for the HTTP and
   * illegal-argument step errors.
   */
  private static final String HTTP_ERROR_DSL_SOURCE = "<http:request config-ref=\"requestConfig\" path=\"/\"></http:request>";
  private static final String ILLEGAL_ARGUMENT_ERROR_DSL_SOURCE = "<flow-ref name=\"throwIllegalArgument\"></flow-ref>";

  /**
   * Serializer selected by the name kryo.serializer; every fixture is read through it in
   * deserialize.
   */
  @Inject
  @Named("kryo.serializer")
  private ObjectSerializer kryoSerializer;

  /**
   * Configuration loaded for the test context; the tests here only deserialize fixtures and never
   * start a job from it.
   */
  protected String getConfigFile() {
    return "batch-to-json.xml";
  }

  @Test
  public void deserializeDefaultBatchJobInstanceWithErrors() {
    // The fixture must deserialize to the internal default job instance class, checked by exact
    // class name.
    assertBatchJobInstanceErrors("DefaultBatchJobInstanceWithErrors-4101.kryo",
                                 "com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance");
  }

  @Test
  public void deserializePrivilegedImmutableBatchJobInstanceWithErrors() {
    // Both fixtures must yield the same privileged immutable class and the same failed-job state.
    assertBatchJobInstanceErrors("ImmutableBatchJobInstanceWithErrors-454.kryo",
                                 "com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance");
    assertBatchJobInstanceErrors("ImmutableBatchJobInstanceWithErrors-4101.kryo",
                                 "com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance");
  }

  @Test
  public void deserializeDefaultBatchJobInstanceWithoutErrors() {
    // Successful-job fixture expected as the internal default job instance class.
    assertBatchJobInstance("DefaultBatchJobInstanceWithoutErrors-4101.kryo",
                            "com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance");
  }

  @Test
  public void deserializePrivilegedImmutableBatchJobInstanceWithoutErrors() {
    // Both successful-job fixtures must come back as the privileged immutable class with identical
    // counters.
    assertBatchJobInstance("ImmutableBatchJobInstanceWithoutErrors-454.kryo",
                            "com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance");
    assertBatchJobInstance("ImmutableBatchJobInstanceWithoutErrors-4101.kryo",
                            "com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance");
  }

  @Test
  public void deserializeRecordWithErrors() {
    // Record that failed in three steps.
    assertRecordErrors("RecordWithErrors-4101.kryo");
  }

  @Test
  public void deserializeRecordWithoutErrors() {
    // Record that passed every step.
    assertRecord("RecordWithoutErrors-4101.kryo");
  }

  /**
   * Checks a record that failed in three steps: extensionError and aggregator with HTTP
   * connectivity errors, and illegalArgument with a MULE:UNKNOWN error. The first and last
   * accessors are compared by identity with the per-step lookups, which holds only if
   * deserialization restores shared references within the graph.
   */
  private void assertRecordErrors(String filename) {
    Object deserialized = deserialize(filename);
    assertThat(deserialized, instanceOf(com.garletia.mule.runtime.module.batch.api.record.Record.class));

    com.garletia.mule.runtime.module.batch.api.record.Record record = (com.garletia.mule.runtime.module.batch.api.record.Record) deserialized;

    assertThat(record.getPayload(), instanceOf(TypedValue.class));
    assertThat(record.getPayload().getValue(), is("Apple"));

    assertThat(record.getAttributes(), instanceOf(TypedValue.class));

    // Exactly two variables: the job instance id and an internal variable that itself holds a
    // Record, a nested object the serializer has to rebuild.
    assertThat(record.getAllVariables(), aMapWithSize(2));
    assertThat(record.getAllVariables().keySet(), containsInAnyOrder("batchJobInstanceId", "_mule_batch_INTERNAL_record"));
    assertThat(record.getVariable("_mule_batch_INTERNAL_record").getValue(),
               instanceOf(com.garletia.mule.runtime.module.batch.api.record.Record.class));

    // For the two non-aggregator steps the stored exception is a BatchException with the
    // MessagingException as its cause, so the error type is read from getCause.
    Exception extensionErrorException = record.getExceptionForStep("extensionError");
    assertThat(extensionErrorException, instanceOf(BatchException.class));
    assertThat(extensionErrorException.getMessage(), is(HTTP_ERROR_DESCRIPTION));
    assertThat(extensionErrorException.getCause(), instanceOf(MessagingException.class));
    assertThat(((MessagingException) extensionErrorException.getCause()).getExceptionInfo().getErrorType(),
               errorTypeMatcher("HTTP", "CONNECTIVITY"));

    Exception secondException = record.getExceptionForStep("illegalArgument");
    assertThat(secondException, instanceOf(BatchException.class));
    // Only a substring check here, whereas the step error below must have exactly the text
    // expected.
    assertThat(secondException.getMessage(), containsString("expected"));
    assertThat(secondException.getCause(), instanceOf(MessagingException.class));
    assertThat(((MessagingException) secondException.getCause()).getExceptionInfo().getErrorType(),
               errorTypeMatcher("MULE", "UNKNOWN"));

    // The aggregator step stores the MessagingException itself rather than a wrapping
    // BatchException, so it is cast directly.
    Exception aggregatorException = record.getExceptionForStep("aggregator");
    assertThat(aggregatorException, instanceOf(MessagingException.class));
    assertThat(aggregatorException.getMessage(), is(HTTP_ERROR_DESCRIPTION));
    assertThat(((MessagingException) aggregatorException).getExceptionInfo().getErrorType(),
               errorTypeMatcher("HTTP", "CONNECTIVITY"));

    // Identity, not equality: first and last must be the very objects stored under extensionError
    // and aggregator, fixing extensionError as first and aggregator as last.
    assertThat(record.getFirstException(), sameInstance(extensionErrorException));
    assertThat(record.getLastException(), sameInstance(aggregatorException));

    // Three step errors, one per failing step; the two HTTP ones differ only in failing component.
    assertThat(record.getStepErrors(), aMapWithSize(3));
    assertHttpError(record.getErrorForStep("extensionError"),
                    EXTENSION_ERROR_STEP_ERROR_LOCATION);
    assertHttpError(record.getErrorForStep("aggregator"),
                    AGGREGATOR_ERROR_LOCATION);
    BatchError illegalArgumentStepError = record.getErrorForStep("illegalArgument");
    assertThat(illegalArgumentStepError.getErrorType(), errorTypeMatcher("MULE", "UNKNOWN"));
    assertThat(illegalArgumentStepError.getDescription(), is("expected"));
    assertThat(illegalArgumentStepError.getDetailedDescription(), is("expected"));
    assertThat(illegalArgumentStepError.getFailingComponent(), is(ILLEGAL_ARGUMENT_STEP_ERROR_LOCATION));
    assertThat(illegalArgumentStepError.getDslSource(), is(ILLEGAL_ARGUMENT_ERROR_DSL_SOURCE));
    // No child errors and no error message were captured for this error.
    assertThat(illegalArgumentStepError.getChildErrors(), hasSize(0));
    assertThat(illegalArgumentStepError.getErrorMessage(), nullValue());

    assertThat(record.getFirstError(), sameInstance(record.getErrorForStep("extensionError")));
    assertThat(record.getLastError(), sameInstance(record.getErrorForStep("aggregator")));
  }

  /**
   * Checks an exception that is itself a MessagingException carrying the HTTP connectivity message
   * and type.
   */
  private void assertHttpException(Exception exception) {
    assertThat(exception, instanceOf(MessagingException.class));
    assertThat(exception.getMessage(), is(HTTP_ERROR_DESCRIPTION));
    assertThat(((MessagingException) exception).getExceptionInfo().getErrorType(),
               errorTypeMatcher("HTTP", "CONNECTIVITY"));
  }

  /**
   * Shared shape of the HTTP step errors; only the failing-component location passed in varies
   * between steps.
   */
  private void assertHttpError(BatchError error, String location) {
    assertThat(error.getErrorType(), errorTypeMatcher("HTTP", "CONNECTIVITY"));
    assertThat(error.getDescription(), is(HTTP_ERROR_DESCRIPTION));
    assertThat(error.getDetailedDescription(), is(HTTP_ERROR_DESCRIPTION));
    assertThat(error.getFailingComponent(), is(location));
    assertThat(error.getDslSource(), is(HTTP_ERROR_DSL_SOURCE));
    assertThat(error.getChildErrors(), hasSize(0));
    assertThat(error.getErrorMessage(), nullValue());
  }

  /**
   * Counterpart of assertRecordErrors for a record without failures: same payload and variables,
   * but empty exception and error maps and null first and last accessors.
   */
  private void assertRecord(String filename) {
    Object deserialized = deserialize(filename);
    assertThat(deserialized, instanceOf(com.garletia.mule.runtime.module.batch.api.record.Record.class));

    com.garletia.mule.runtime.module.batch.api.record.Record record = (com.garletia.mule.runtime.module.batch.api.record.Record) deserialized;

    assertThat(record.getPayload(), instanceOf(TypedValue.class));
    assertThat(record.getPayload().getValue(), is("Apple"));

    assertThat(record.getAttributes(), instanceOf(TypedValue.class));

    assertThat(record.getAllVariables(), aMapWithSize(2));
    assertThat(record.getAllVariables().keySet(), containsInAnyOrder("batchJobInstanceId", "_mule_batch_INTERNAL_record"));
    assertThat(record.getVariable("_mule_batch_INTERNAL_record").getValue(),
               instanceOf(com.garletia.mule.runtime.module.batch.api.record.Record.class));

    assertThat(record.getStepExceptions(), aMapWithSize(0));
    assertThat(record.getFirstException(), nullValue());
    assertThat(record.getLastException(), nullValue());

    assertThat(record.getStepErrors(), aMapWithSize(0));
    assertThat(record.getFirstError(), nullValue());
    assertThat(record.getLastError(), nullValue());
  }

  /**
   * Checks a job instance whose two records both failed. The runtime class name is compared as a
   * string, so the exact implementation class must come back, not just any BatchJobInstance.
   */
  private void assertBatchJobInstanceErrors(String filename, String className) {
    Object deserialized = deserialize(filename);
    assertThat(deserialized.getClass().getName(), is(className));

    BatchJobInstance jobInstance = (BatchJobInstance) deserialized;
    // Counters must agree: 2 total, 2 loaded, 2 processed, 2 failed and 0 successful.
    assertThat(jobInstance.getRecordCount(), is(2L));
    assertThat(jobInstance.getStatus().isFailure(), is(true));
    assertThat(jobInstance.getStatus().isExecutable(), is(false));

    BatchJobResult result = jobInstance.getResult();
    assertThat(result.getTotalRecords(), is(2L));
    assertThat(result.getLoadedRecords(), is(2L));
    assertThat(result.getProcessedRecords(), is(2L));
    assertThat(result.getFailedRecords(), is(2L));
    assertThat(result.getSuccessfulRecords(), is(0L));

    // For each step the exception summary is empty, while the error summary holds a single entry,
    // the core BATCH error type, with a count of 2.
    assertThat(result.getResultForStep("extensionError").getExceptionSummary().getExceptionsCount(), aMapWithSize(0));
    assertThat(result.getResultForStep("extensionError").getErrorSummary().getErrorsCount(),
               allOf(aMapWithSize(1), hasEntry(errorTypeMatcher(CORE_NAMESPACE_NAME, "BATCH"), is(2L))));

    assertThat(result.getResultForStep("illegalArgument").getExceptionSummary().getExceptionsCount(), aMapWithSize(0));
    assertThat(result.getResultForStep("illegalArgument").getErrorSummary().getErrorsCount(),
               allOf(aMapWithSize(1), hasEntry(errorTypeMatcher(CORE_NAMESPACE_NAME, "BATCH"), is(2L))));

    assertThat(result.getResultForStep("aggregator").getExceptionSummary().getExceptionsCount(), aMapWithSize(0));
    assertThat(result.getResultForStep("aggregator").getErrorSummary().getErrorsCount(),
               allOf(aMapWithSize(1), hasEntry(errorTypeMatcher(CORE_NAMESPACE_NAME, "BATCH"), is(2L))));


    // Input and loading phase errors carry the core BATCH type with fixed descriptions and no
    // exception; the on-complete phase carries an APP:ON_COMPLETE error.
    assertThat(result.getInputPhaseError().getDescription(), is("Input phase"));
    assertThat(result.getInputPhaseError().getErrorType(), errorTypeMatcher(CORE_NAMESPACE_NAME, "BATCH"));
    assertThat(result.getInputPhaseException(), nullValue());

    assertThat(result.getLoadingPhaseError().getDescription(), is("Loading phase"));
    assertThat(result.getLoadingPhaseError().getErrorType(), errorTypeMatcher(CORE_NAMESPACE_NAME, "BATCH"));
    assertThat(result.getLoadingPhaseException(), nullValue());

    assertThat(result.getOnCompletePhaseError().getDescription(), is("An error occurred."));
    assertThat(result.getOnCompletePhaseError().getErrorType(), errorTypeMatcher("APP", "ON_COMPLETE"));
    assertThat(result.getOnCompletePhaseException(), nullValue());
  }

  /**
   * Builds a matcher that compares namespace and identifier with equals, so the ErrorType need not
   * be the instance registered at runtime. For example, errorTypeMatcher("HTTP", "CONNECTIVITY")
   * describes itself as <HTTP:CONNECTIVITY> in failure messages.
   */
  private Matcher<ErrorType> errorTypeMatcher(String namespace, String identifier) {
    return new TypeSafeMatcher<ErrorType>() {

      @Override
      protected boolean matchesSafely(ErrorType errorType) {
        // A null namespace or identifier on the actual error type gives false rather than an
        // exception, because equals is called on the expected string.
        return namespace.equals(errorType.getNamespace()) && identifier.equals(errorType.getIdentifier());

      }

      @Override
      public void describeTo(Description description) {
        description.appendText(String.format("<%s:%s>", namespace, identifier));
      }
    };
  }

  /**
   * Successful-job counterpart of assertBatchJobInstanceErrors: isFailure is false, 0 records
   * failed and 2 succeeded, the step1 and step2 summaries are empty, and there are no phase
   * errors. isExecutable is false in both variants.
   */
  private void assertBatchJobInstance(String filename, String className) {
    Object deserialized = deserialize(filename);
    assertThat(deserialized.getClass().getName(), is(className));

    BatchJobInstance jobInstance = (BatchJobInstance) deserialized;
    assertThat(jobInstance.getRecordCount(), is(2L));
    assertThat(jobInstance.getStatus().isFailure(), is(false));
    assertThat(jobInstance.getStatus().isExecutable(), is(false));

    BatchJobResult result = jobInstance.getResult();
    assertThat(result.getTotalRecords(), is(2L));
    assertThat(result.getLoadedRecords(), is(2L));
    assertThat(result.getProcessedRecords(), is(2L));
    assertThat(result.getFailedRecords(), is(0L));
    assertThat(result.getSuccessfulRecords(), is(2L));

    assertThat(result.getResultForStep("step1").getExceptionSummary().getExceptionsCount(), aMapWithSize(0));
    assertThat(result.getResultForStep("step1").getErrorSummary().getErrorsCount(), aMapWithSize(0));

    assertThat(result.getResultForStep("step2").getExceptionSummary().getExceptionsCount(), aMapWithSize(0));
    assertThat(result.getResultForStep("step2").getErrorSummary().getErrorsCount(), aMapWithSize(0));

    assertThat(result.getInputPhaseError(), nullValue());
    assertThat(result.getLoadingPhaseError(), nullValue());
    assertThat(result.getOnCompletePhaseError(), nullValue());
  }

  private Object deserialize(String filename) {
    // Loads the fixture through the test class's class loader and hands the stream to the
    // serializer's internal protocol. A missing resource gives the protocol a null stream.
    return kryoSerializer.getInternalProtocol().deserialize(this.getClass().getClassLoader().getResourceAsStream(filename));
  }

}
