/*
 * Checks how BatchUtils.buildErrorLogMessage renders a failed record's error when verbose
 * exceptions are off. Each test builds a main error, which may carry an inner error set as its
 * failure during handling and a list of child errors, and passes it with a mocked job instance and
 * step to the builder. It then inspects the returned text. The later tests compare the whole
 * message against one format template whose inner and child sections are filled per case. Those
 * cases cover duplicate children collapsing into a count and nested children getting deeper
 * indentation.
 */
package com.garletia.mule.runtime.module.batch.record;

import static com.garletia.mule.runtime.module.batch.BatchTestUtils.DB_CONNECTIVITY;
import static com.garletia.mule.runtime.module.batch.BatchTestUtils.HTTP_CONNECTIVITY;
import static com.garletia.mule.runtime.module.batch.BatchTestUtils.HTTP_TIMEOUT;
import static com.garletia.mule.runtime.module.batch.BatchTestUtils.MULE_COMPOSITE_ROUTING;
import static com.garletia.mule.runtime.module.batch.BatchTestUtils.MULE_UNKNOWN;
import static java.util.Collections.emptyList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.core.api.error.Errors.CRITICAL_ERROR_TYPE;

import com.garletia.mule.runtime.module.batch.BatchTestUtils;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.internal.error.DefaultBatchError;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.message.ErrorType;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.VerboseExceptions;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchUtilsTestCase extends AbstractMuleTestCase {

  /**
   * Built with false, so the builder runs in its non-verbose mode. Inner and child errors then
   * appear as one-line summaries after the error type, not as the full blocks expected in
   * BatchUtilsVerboseExceptionsTestCase.
   */
  @Rule
  public VerboseExceptions verboseExceptions = new VerboseExceptions(false);

  /**
   * Heading values, stubbed only in the tests that compare the whole message, where they fill the
   * first sentence.
   */
  private static final String JOB_INSTANCE_ID = "test-job-instance-id";
  private static final String JOB_NAME = "testJobName";
  private static final String STEP_NAME = "testStep";

  /**
   * Eighty asterisks with no line separator; the template adds NL after each use itself.
   */
  private static final String ERROR_MESSAGE_DELIMITER = StringUtils.repeat('*', 80);
  /**
   * The platform separator, which the builder's output must also use for the exact comparisons
   * below to pass.
   */
  private static final String NL = System.lineSeparator();

  /**
   * Descriptions handed to mocked errors; the duplicate test gives the same one to two children so
   * they group together.
   */
  private static final String MSG_CONNECTION_REFUSED = "Connection refused";
  private static final String MSG_REQUEST_TIMEOUT = "Request timeout after 30000ms";
  private static final String MSG_DB_CONNECTION_FAILED = "Cannot get connection for URL jdbc:mysql://localhost:3306/orders";
  private static final String MSG_ROUTES_FAILED = "One or more routes failed";

  /**
   * Returned only by the main error's stubs; these fill the Element, Element DSL and Stack Trace
   * slots of the template.
   */
  private static final String FAILING_COMPONENT = "orderProcessingBatch/processors/0/route/0";
  private static final String DSL_SOURCE = "<scatter-gather doc:name=\"Scatter-Gather\">";
  private static final String STACK_TRACE = "org.mule.runtime.core.internal.routing.result.CompositeRoutingException...";

  /*
   * Expected message template parameters in order:
   * 1. stepName
   * 2. jobInstanceId
   * 3. jobName
   * 4. mainErrorDetailedDescription
   * 5. failingComponent
   * 6. dslSource
   * 7. mainErrorErrorType
   * 8. innerErrorSection (empty or inner error info)
   * 9. childErrorsSection (empty or child errors info)
   * 10. stackTrace
   */
  private static final String EXPECTED_MESSAGE_TEMPLATE = "Found error processing record on step '%s' for job instance '%s' of job '%s'."
      + NL + "This is the first record to show this error on this step for this job instance. Subsequent records with the same failures will not be logged for performance and log readability reasons:"
      + NL
      + NL
      + ERROR_MESSAGE_DELIMITER + NL
      + "Message               : %s" + NL
      + "Element               : %s" + NL
      + "Element DSL           : %s" + NL
      + "Error type            : %s%s%s" + NL
      + ERROR_MESSAGE_DELIMITER + NL
      + "Stack Trace:" + NL
      + "%s" + NL;

  /**
   * Left unstubbed in the first two tests, so its id and owner job name come back as null there;
   * those tests only look for fragments of the message.
   */
  @Mock
  private BatchJobInstanceAdapter jobInstance;
  /**
   * Like the job instance, its name is stubbed only where the full text is compared.
   */
  @Mock
  private BatchStepAdapter step;

  /**
   * A main error with no inner error must show its description, type and stack trace but not the
   * word Inner, so the inner-error section is left out when none is set.
   */
  @Test
  public void buildErrorLogMessageForBatchError() {
    // The expected fragments are read back from the error the helper builds, so no literal text is
    // hard-coded here.
    BatchError error = BatchTestUtils.buildBatchError(new DefaultMuleException("message"), CRITICAL_ERROR_TYPE);

    String message = BatchUtils.buildErrorLogMessage(jobInstance, step, error);

    assertThat(message,
               allOf(containsString(error.getDetailedDescription()),
                     containsString(error.getErrorType().toString()),
                     containsString(error.getStackTrace()),
                     not(containsString("Inner"))));
  }

  @Test
  public void buildErrorLogMessageForBatchErrorWithInnerError() {
    BatchError error = BatchTestUtils.buildBatchError(new DefaultMuleException("message"), CRITICAL_ERROR_TYPE);
    // The cast below requires the helper to return a DefaultBatchError, whose
    // setFailureDuringHandling attaches this inner error.
    BatchError innerError = BatchTestUtils.buildBatchError(new DefaultMuleException("inner message"), CRITICAL_ERROR_TYPE);
    ((DefaultBatchError) error).setFailureDuringHandling(innerError);

    String message = BatchUtils.buildErrorLogMessage(jobInstance, step, error);

    // In compact mode the inner error is one line: the padded label, its error type, a dash, then
    // its description.
    assertThat(message,
               allOf(containsString(error.getDetailedDescription()),
                     containsString(error.getErrorType().toString()),
                     containsString(error.getStackTrace()),
                     containsString("Inner error           : " + innerError.getErrorType() + " - "
                         + innerError.getDetailedDescription())));
  }

  /**
   * Two distinct children and no inner error. The header shows the count, 2, and each child gets a
   * two-space bullet in list order.
   */
  @Test
  public void buildErrorLogMessageForBatchErrorWithChildErrors() {
    // Needed because the exact comparison puts these values into the message's first sentence.
    when(jobInstance.getId()).thenReturn(JOB_INSTANCE_ID);
    when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
    when(step.getName()).thenReturn(STEP_NAME);

    BatchError childError1 = mockBatchError(MSG_CONNECTION_REFUSED, HTTP_CONNECTIVITY);
    BatchError childError2 = mockBatchError(MSG_DB_CONNECTION_FAILED, DB_CONNECTIVITY);
    List<BatchError> childErrors = Arrays.asList(childError1, childError2);

    BatchError error = mockBatchError(MSG_ROUTES_FAILED, MULE_COMPOSITE_ROUTING);
    when(error.getFailingComponent()).thenReturn(FAILING_COMPONENT);
    when(error.getDslSource()).thenReturn(DSL_SOURCE);
    when(error.getStackTrace()).thenReturn(STACK_TRACE);
    // Overrides the helper's lenient empty list for the main error only; the children keep empty
    // lists, so no nested bullets appear.
    when(error.getChildErrors()).thenReturn(childErrors);

    String message = BatchUtils.buildErrorLogMessage(jobInstance, step, error);

    // Starts with NL because the template writes error type, inner section and child section as
    // %s%s%s on one line. An empty section therefore adds nothing there.
    String childErrorsSection = NL + "Child errors          : 2"
        + NL + "  - " + HTTP_CONNECTIVITY + " - " + MSG_CONNECTION_REFUSED
        + NL + "  - " + DB_CONNECTIVITY + " - " + MSG_DB_CONNECTION_FAILED;

    // The eighth argument is empty: getFailureDuringHandling is unstubbed, so the mock returns
    // null. The Error type line then carries only the type followed by the child section.
    String expected = String.format(EXPECTED_MESSAGE_TEMPLATE,
                                    STEP_NAME,
                                    JOB_INSTANCE_ID,
                                    JOB_NAME,
                                    MSG_ROUTES_FAILED,
                                    FAILING_COMPONENT,
                                    DSL_SOURCE,
                                    MULE_COMPOSITE_ROUTING,
                                    "",
                                    childErrorsSection,
                                    STACK_TRACE);

    assertThat(message, is(expected));
  }

  /**
   * Children equal in type and description collapse into one bullet with a (x2) suffix, while the
   * header still counts all three entries. The grouped bullet stays ahead of the timeout child,
   * where its first occurrence stood.
   */
  @Test
  public void buildErrorLogMessageForBatchErrorWithDuplicateChildErrors() {
    when(jobInstance.getId()).thenReturn(JOB_INSTANCE_ID);
    when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
    when(step.getName()).thenReturn(STEP_NAME);

    // Create duplicate child errors - same error type and message
    BatchError childError1 = mockBatchError(MSG_CONNECTION_REFUSED, HTTP_CONNECTIVITY);
    // A separate mock with the same type and description as childError1, so grouping must go by
    // those values, not by object identity.
    BatchError childError2 = mockBatchError(MSG_CONNECTION_REFUSED, HTTP_CONNECTIVITY);
    BatchError childError3 = mockBatchError(MSG_REQUEST_TIMEOUT, HTTP_TIMEOUT);
    // Three entries: two alike and one distinct, giving a header of 3 but only two bullets.
    List<BatchError> childErrors = Arrays.asList(childError1, childError2, childError3);

    BatchError error = mockBatchError(MSG_ROUTES_FAILED, MULE_COMPOSITE_ROUTING);
    when(error.getFailingComponent()).thenReturn(FAILING_COMPONENT);
    when(error.getDslSource()).thenReturn(DSL_SOURCE);
    when(error.getStackTrace()).thenReturn(STACK_TRACE);
    when(error.getChildErrors()).thenReturn(childErrors);

    String message = BatchUtils.buildErrorLogMessage(jobInstance, step, error);

    // Duplicates should be deduplicated with count
    String childErrorsSection = NL + "Child errors          : 3"
        + NL + "  - " + HTTP_CONNECTIVITY + " - " + MSG_CONNECTION_REFUSED + " - (x2)"
        + NL + "  - " + HTTP_TIMEOUT + " - " + MSG_REQUEST_TIMEOUT;

    String expected = String.format(EXPECTED_MESSAGE_TEMPLATE,
                                    STEP_NAME,
                                    JOB_INSTANCE_ID,
                                    JOB_NAME,
                                    MSG_ROUTES_FAILED,
                                    FAILING_COMPONENT,
                                    DSL_SOURCE,
                                    MULE_COMPOSITE_ROUTING,
                                    "",
                                    childErrorsSection,
                                    STACK_TRACE);

    assertThat(message, is(expected));
  }

  /**
   * A child with children of its own is listed with its bullet, then its children's bullets
   * indented two more spaces, before the next sibling. The header counts only the two direct
   * children.
   */
  @Test
  public void buildErrorLogMessageForBatchErrorWithNestedChildErrors() {
    when(jobInstance.getId()).thenReturn(JOB_INSTANCE_ID);
    when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
    when(step.getName()).thenReturn(STEP_NAME);

    String msgConnectionRefusedApi1 = "Connection refused to api1.example.com";
    String msgInnerScatterGatherFailed = "Inner scatter-gather failed";

    // Create nested child errors (grandchild level)
    BatchError nestedChild1 = mockBatchError(msgConnectionRefusedApi1, HTTP_CONNECTIVITY);
    BatchError nestedChild2 = mockBatchError(MSG_REQUEST_TIMEOUT, HTTP_TIMEOUT);
    List<BatchError> nestedChildErrors = Arrays.asList(nestedChild1, nestedChild2);

    // Create child error that has its own child errors
    BatchError childError1 = mockBatchError(msgInnerScatterGatherFailed, MULE_COMPOSITE_ROUTING);
    // Replaces the helper's empty list, making this the only child whose children produce deeper
    // lines.
    when(childError1.getChildErrors()).thenReturn(nestedChildErrors);

    BatchError childError2 = mockBatchError(MSG_DB_CONNECTION_FAILED, DB_CONNECTIVITY);
    List<BatchError> childErrors = Arrays.asList(childError1, childError2);

    BatchError error = mockBatchError(MSG_ROUTES_FAILED, MULE_COMPOSITE_ROUTING);
    when(error.getFailingComponent()).thenReturn(FAILING_COMPONENT);
    when(error.getDslSource()).thenReturn(DSL_SOURCE);
    when(error.getStackTrace()).thenReturn(STACK_TRACE);
    when(error.getChildErrors()).thenReturn(childErrors);

    String message = BatchUtils.buildErrorLogMessage(jobInstance, step, error);

    // Nested errors should be indented
    String childErrorsSection = NL + "Child errors          : 2"
        + NL + "  - " + MULE_COMPOSITE_ROUTING + " - " + msgInnerScatterGatherFailed
        + NL + "    - " + HTTP_CONNECTIVITY + " - " + msgConnectionRefusedApi1
        + NL + "    - " + HTTP_TIMEOUT + " - " + MSG_REQUEST_TIMEOUT
        + NL + "  - " + DB_CONNECTIVITY + " - " + MSG_DB_CONNECTION_FAILED;

    String expected = String.format(EXPECTED_MESSAGE_TEMPLATE,
                                    STEP_NAME,
                                    JOB_INSTANCE_ID,
                                    JOB_NAME,
                                    MSG_ROUTES_FAILED,
                                    FAILING_COMPONENT,
                                    DSL_SOURCE,
                                    MULE_COMPOSITE_ROUTING,
                                    "",
                                    childErrorsSection,
                                    STACK_TRACE);

    assertThat(message, is(expected));
    // Also verify nested error descriptions are included
    assertThat(message, containsString(msgConnectionRefusedApi1));
    assertThat(message, containsString(MSG_REQUEST_TIMEOUT));
  }

  /**
   * With both present, the inner-error line comes before the child list. Both are appended after
   * the error type on the same template line.
   */
  @Test
  public void buildErrorLogMessageForBatchErrorWithInnerErrorAndChildErrors() {
    when(jobInstance.getId()).thenReturn(JOB_INSTANCE_ID);
    when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
    when(step.getName()).thenReturn(STEP_NAME);

    String msgConnectionRefusedApi = "Connection refused to api.example.com";
    String msgIllegalArgument = "Expected some argument to not be empty";

    // Create child errors
    BatchError childError1 = mockBatchError(msgConnectionRefusedApi, HTTP_CONNECTIVITY);
    BatchError childError2 = mockBatchError(MSG_REQUEST_TIMEOUT, HTTP_TIMEOUT);
    List<BatchError> childErrors = Arrays.asList(childError1, childError2);

    BatchError error = mockBatchError(MSG_ROUTES_FAILED, MULE_COMPOSITE_ROUTING);
    when(error.getFailingComponent()).thenReturn(FAILING_COMPONENT);
    when(error.getDslSource()).thenReturn(DSL_SOURCE);
    when(error.getStackTrace()).thenReturn(STACK_TRACE);
    when(error.getChildErrors()).thenReturn(childErrors);

    // Add inner error
    BatchError innerError = mockBatchError(msgIllegalArgument, MULE_UNKNOWN);
    // Stubbed directly because a mock cannot take setFailureDuringHandling; in the other
    // mock-based tests this returns null and the inner section stays empty.
    when(error.getFailureDuringHandling()).thenReturn(innerError);

    String message = BatchUtils.buildErrorLogMessage(jobInstance, step, error);

    // The same one-line form checked in the second test, with its own leading NL to fit the
    // template slot.
    String innerErrorSection = NL + "Inner error           : " + MULE_UNKNOWN + " - " + msgIllegalArgument;
    String childErrorsSection = NL + "Child errors          : 2"
        + NL + "  - " + HTTP_CONNECTIVITY + " - " + msgConnectionRefusedApi
        + NL + "  - " + HTTP_TIMEOUT + " - " + MSG_REQUEST_TIMEOUT;

    String expected = String.format(EXPECTED_MESSAGE_TEMPLATE,
                                    STEP_NAME,
                                    JOB_INSTANCE_ID,
                                    JOB_NAME,
                                    MSG_ROUTES_FAILED,
                                    FAILING_COMPONENT,
                                    DSL_SOURCE,
                                    MULE_COMPOSITE_ROUTING,
                                    innerErrorSection,
                                    childErrorsSection,
                                    STACK_TRACE);

    assertThat(message, is(expected));
  }

  /**
   * Helper method to create mocked BatchError with minimal settings that avoid unused stubbing errors.
   * Stubs getDetailedDescription and getErrorType, and leniently stubs getChildErrors with an empty list.
   * Other methods should be stubbed in individual tests as needed.
   *
   * @param detailedDescription the detailed description to return
   * @param errorType the error type to return
   * @return a mocked BatchError
   */
  private BatchError mockBatchError(String detailedDescription, ErrorType errorType) {
    BatchError error = mock(BatchError.class);
    // Strict stubs, so every error built here must have its description and type read, as each
    // printed line or bullet does.
    when(error.getDetailedDescription()).thenReturn(detailedDescription);
    when(error.getErrorType()).thenReturn(errorType);
    // Set lenient stubbing to prevent unused stubbing errors when methods are called conditionally
    lenient().when(error.getChildErrors()).thenReturn(emptyList());
    return error;
  }

}
