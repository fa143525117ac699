/*
 * Checks BatchUtils.buildErrorLogMessage with verbose exceptions on, where the inner error and
 * each child error get a full block of their own. One test sets up a main error with an inner
 * error and two children, each stubbed with description, type, component, DSL and stack trace. It
 * compares the returned message with text assembled inline. The expected blocks come in a fixed
 * order: main error, inner error, then the children numbered as one of two and two of two.
 */
package com.garletia.mule.runtime.module.batch.record;

import static com.garletia.mule.runtime.module.batch.BatchTestUtils.HTTP_CONNECTIVITY;
import static com.garletia.mule.runtime.module.batch.BatchTestUtils.HTTP_TIMEOUT;
import static com.garletia.mule.runtime.module.batch.BatchTestUtils.MULE_COMPOSITE_ROUTING;
import static com.garletia.mule.runtime.module.batch.BatchTestUtils.MULE_UNKNOWN;
import static java.util.Collections.emptyList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.message.ErrorType;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.VerboseExceptions;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchUtilsVerboseExceptionsTestCase extends AbstractMuleTestCase {

  /**
   * Built with true, which switches the builder to the verbose layout checked below.
   */
  @Rule
  public VerboseExceptions verboseExceptions = new VerboseExceptions(true);

  private static final String JOB_INSTANCE_ID = "test-job-instance-id";
  private static final String JOB_NAME = "testJobName";
  private static final String STEP_NAME = "testStep";

  /**
   * Unlike the compact test, this delimiter already ends with the line separator, so the expected
   * text appends nothing after it.
   */
  private static final String ERROR_MESSAGE_DELIMITER = StringUtils.repeat('*', 80) + System.lineSeparator();
  private static final String NL = System.lineSeparator();

  private static final String MSG_REQUEST_TIMEOUT = "Request timeout after 30000ms";
  private static final String MSG_ROUTES_FAILED = "One or more routes failed";

  private static final String FAILING_COMPONENT = "orderProcessingBatch/processors/0/route/0";
  private static final String DSL_SOURCE = "<scatter-gather doc:name=\"Scatter-Gather\">";
  private static final String STACK_TRACE = "org.mule.runtime.core.internal.routing.result.CompositeRoutingException...";

  /**
   * Both mocks are stubbed in the test because the full comparison needs the step name, instance
   * id and job name in the heading.
   */
  @Mock
  private BatchJobInstanceAdapter jobInstance;
  @Mock
  private BatchStepAdapter step;

  /**
   * Every error block has the same shape: a delimiter, labeled Message, Element, Element DSL and
   * Error type lines, another delimiter, then Stack Trace and its text. Each block after the first
   * is set off by a blank line and a header line.
   */
  @Test
  public void buildErrorLogMessageVerboseWithInnerErrorAndChildErrors() {
    when(jobInstance.getId()).thenReturn(JOB_INSTANCE_ID);
    when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
    when(step.getName()).thenReturn(STEP_NAME);

    String msgConnectionRefusedApi = "Connection refused to api.example.com";
    String msgIllegalArgument = "Expected some argument to not be empty";
    String childStackTrace1 = "java.net.ConnectException: Connection refused...";
    String childStackTrace2 = "java.net.SocketTimeoutException: Read timed out...";
    String innerStackTrace = "java.lang.IllegalArgumentException: Expected some argument...";
    String childComponent1 = "httpRequest/processors/0";
    String childDsl1 = "<http:request method=\"GET\"/>";
    String childComponent2 = "httpRequest/processors/1";
    String childDsl2 = "<http:request method=\"POST\"/>";
    String innerComponent = "validation/processors/0";
    String innerDsl = "<validation:is-not-empty/>";

    // Configure child errors with specific details
    BatchError childError1 = mockBatchError(msgConnectionRefusedApi, HTTP_CONNECTIVITY);
    // Component, DSL and stack trace are stubbed strictly on each child, so the test also fails if
    // the verbose path leaves any of them out of a child's block.
    when(childError1.getFailingComponent()).thenReturn(childComponent1);
    when(childError1.getDslSource()).thenReturn(childDsl1);
    when(childError1.getStackTrace()).thenReturn(childStackTrace1);

    BatchError childError2 = mockBatchError(MSG_REQUEST_TIMEOUT, HTTP_TIMEOUT);
    when(childError2.getFailingComponent()).thenReturn(childComponent2);
    when(childError2.getDslSource()).thenReturn(childDsl2);
    when(childError2.getStackTrace()).thenReturn(childStackTrace2);

    List<BatchError> childErrors = Arrays.asList(childError1, childError2);

    // Configure inner error with specific details
    BatchError innerError = mockBatchError(msgIllegalArgument, MULE_UNKNOWN);
    when(innerError.getFailingComponent()).thenReturn(innerComponent);
    when(innerError.getDslSource()).thenReturn(innerDsl);
    when(innerError.getStackTrace()).thenReturn(innerStackTrace);

    // Configure main error
    BatchError error = mockBatchError(MSG_ROUTES_FAILED, MULE_COMPOSITE_ROUTING);
    when(error.getFailingComponent()).thenReturn(FAILING_COMPONENT);
    when(error.getDslSource()).thenReturn(DSL_SOURCE);
    when(error.getStackTrace()).thenReturn(STACK_TRACE);
    when(error.getChildErrors()).thenReturn(childErrors);
    // The inner error is set alongside the children, so the expected text fixes the order: main
    // block, inner block, then child blocks.
    when(error.getFailureDuringHandling()).thenReturn(innerError);

    String message = BatchUtils.buildErrorLogMessage(jobInstance, step, error);

    // Verify verbose built message
    String expected = "Found error processing record on step '" + STEP_NAME + "' for job instance '"
        + JOB_INSTANCE_ID + "' of job '" + JOB_NAME + "'." + NL
        + "This is the first record to show this error on this step for this job instance. Subsequent records with the same failures will not be logged for performance and log readability reasons:"
        + NL + NL
        + ERROR_MESSAGE_DELIMITER
        + "Message               : " + MSG_ROUTES_FAILED + NL
        + "Element               : " + FAILING_COMPONENT + NL
        + "Element DSL           : " + DSL_SOURCE + NL
        + "Error type            : " + MULE_COMPOSITE_ROUTING + NL
        + ERROR_MESSAGE_DELIMITER
        + "Stack Trace:" + NL
        + STACK_TRACE + NL
        + NL
        + "Inner error:" + NL
        + ERROR_MESSAGE_DELIMITER
        + "Message               : " + msgIllegalArgument + NL
        + "Element               : " + innerComponent + NL
        + "Element DSL           : " + innerDsl + NL
        + "Error type            : " + MULE_UNKNOWN + NL
        + ERROR_MESSAGE_DELIMITER
        + "Stack Trace:" + NL
        + innerStackTrace + NL
        + NL
        + "Child error 1 of 2:" + NL
        + ERROR_MESSAGE_DELIMITER
        + "Message               : " + msgConnectionRefusedApi + NL
        + "Element               : " + childComponent1 + NL
        + "Element DSL           : " + childDsl1 + NL
        + "Error type            : " + HTTP_CONNECTIVITY + NL
        + ERROR_MESSAGE_DELIMITER
        + "Stack Trace:" + NL
        + childStackTrace1 + NL
        + NL
        + "Child error 2 of 2:" + NL
        + ERROR_MESSAGE_DELIMITER
        + "Message               : " + MSG_REQUEST_TIMEOUT + NL
        + "Element               : " + childComponent2 + NL
        + "Element DSL           : " + childDsl2 + NL
        + "Error type            : " + HTTP_TIMEOUT + NL
        + ERROR_MESSAGE_DELIMITER
        + "Stack Trace:" + NL
        + childStackTrace2 + NL;

    // An exact comparison, so any change in spacing, labels, numbering or block order fails here.
    assertThat(message, is(expected));
  }

  /**
   * Helper method to create mocked BatchError.
   * Stubs getDetailedDescription and getErrorType, and stubs getChildErrors with an empty list.
   * Other methods should be stubbed in individual tests as needed.
   *
   * @param detailedDescription the detailed description to return
   * @param errorType the error type to return
   * @return a mocked BatchError
   */
  private BatchError mockBatchError(String detailedDescription, ErrorType errorType) {
    BatchError error = mock(BatchError.class);
    when(error.getDetailedDescription()).thenReturn(detailedDescription);
    when(error.getErrorType()).thenReturn(errorType);
    // Not lenient here. Because of the runner's unused-stub check, the test passes only if the
    // verbose builder asks every mock made here, inner and child errors included, for its
    // children.
    when(error.getChildErrors()).thenReturn(emptyList());
    return error;

  }
}
