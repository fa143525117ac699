/*
 * Checks how a batch Record reports the earliest and latest failure across the steps it passed
 * through. Each test builds a fresh record and registers one or two mocked steps in order through
 * addSteps. It then marks some of them failed with a shared error or exception. It asserts that
 * the first or last getter returns the matching object, or null when nothing failed. Steps are
 * always registered before any failure is marked.
 */
package com.garletia.mule.runtime.module.batch.api.record;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.junit.MockitoJUnit.rule;
import static org.mule.runtime.api.metadata.DataType.STRING;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Features;
import io.qameta.allure.Issue;
import io.qameta.allure.Story;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@Features({
    @Feature("Batch module"),
    @Feature("Error Handling")
})
@Story("Batch module")
@SmallTest
public class RecordTestCase extends AbstractMuleTestCase {

  // Plain exceptions created once and shared by all tests; the is matcher compares them by
  // identity, since Exception does not override equals.
  private static final Exception FIRST_EXCEPTION = new Exception();
  private static final Exception LAST_EXCEPTION = new Exception();
  // Class-level mocks with no stubbing; they only act as distinct identities that tell the first
  // failure from the last.
  private static final BatchError FIRST_ERROR = mock(BatchError.class);
  private static final BatchError LAST_ERROR = mock(BatchError.class);
  @Rule
  public MockitoRule rule = rule();

  // Recreated before every test, so failures marked in one test never carry over into another.
  private Record record;
  @Mock
  private BatchStep stepOne;
  @Mock
  private BatchStep stepTwo;

  @Before
  public void setUp() {
    // The payload is a string value typed as STRING; its content plays no part in the assertions.
    record = new Record(new TypedValue<>("BatchJob", STRING));
  }

  // Registers the steps in argument order and stubs each mock's name as Step plus its index first.
  // Passing stepOne then stepTwo names them Step0 and Step1, so the record sees two distinct
  // names.
  private void addSteps(BatchStep... steps) {
    for (int i = 0; i < steps.length; i++) {
      when(steps[i].getName()).thenReturn("Step" + i);
      record.markAsProcessedByStep(steps[i]);
    }
  }

  @Test
  @Description("getFirstError returns null if no errors exist.")
  public void getFirstReturnsNullIfNoErrors() {
    // A single step that never fails: the record has a processed step but no error, so
    // getFirstError must yield null.
    addSteps(stepOne);

    assertThat(record.getFirstError(), nullValue());
  }

  @Test
  @Description("getFirstError returns error in the first batch step.")
  public void getFirstReturnsErrorAtFirstStep() {
    addSteps(stepOne, stepTwo);
    // Both steps fail; the error of the first-registered step wins even though a later one exists.
    record.markAsFailedInStep(stepOne, FIRST_ERROR);
    record.markAsFailedInStep(stepTwo, LAST_ERROR);

    assertThat(record.getFirstError(), is(FIRST_ERROR));
  }

  @Test
  @Issue("EE-7890")
  @Description("getFirstError returns error after the first batch step.")
  public void getFirstReturnsErrorAfterFirstStep() {
    // Only the second step fails, so getFirstError has to pass over stepOne, which holds no error,
    // and still find LAST_ERROR.
    addSteps(stepOne, stepTwo);
    // No FIRST_ERROR in order to trigger the EE-7890 bug if it comes back
    record.markAsFailedInStep(stepTwo, LAST_ERROR);

    assertThat(record.getFirstError(), is(LAST_ERROR));
  }

  @Test
  @Description("getLastError returns null if no errors exist.")
  public void getLastReturnsNullIfNoErrors() {
    addSteps(stepOne);

    assertThat(record.getLastError(), nullValue());
  }

  @Test
  @Description("getLastError returns error in the last batch step.")
  public void getLastReturnsErrorAtLastStep() {
    addSteps(stepOne, stepTwo);
    record.markAsFailedInStep(stepOne, FIRST_ERROR);
    record.markAsFailedInStep(stepTwo, LAST_ERROR);

    // With both steps failed, the error of the later step is returned, not the first one marked.
    assertThat(record.getLastError(), is(LAST_ERROR));
  }

  @Test
  @Description("getLastError returns error before the last batch step.")
  public void getLastReturnsErrorBeforeLastStep() {
    addSteps(stepOne, stepTwo);
    // Only stepOne fails, so getLastError must look back past the error-free stepTwo to reach
    // FIRST_ERROR.
    record.markAsFailedInStep(stepOne, FIRST_ERROR);

    assertThat(record.getLastError(), is(FIRST_ERROR));
  }

  @Test
  @Description("getFirstException returns null if no exceptions exist.")
  public void getFirstReturnsNullIfNoExceptions() {
    addSteps(stepOne);

    Exception exception = record.getFirstException();

    assertThat(exception, nullValue());
  }

  @Test
  @Description("getFirstException returns exception in the first batch step.")
  public void getFirstReturnsExceptionAtFirstStep() {
    addSteps(stepOne, stepTwo);
    // Same shape as the error tests, but markAsFailedInStep receives an Exception and the
    // exception getters are checked instead.
    record.markAsFailedInStep(stepOne, FIRST_EXCEPTION);
    record.markAsFailedInStep(stepTwo, LAST_EXCEPTION);

    Exception exception = record.getFirstException();

    assertThat(exception, is(FIRST_EXCEPTION));
  }

  @Test
  @Issue("EE-7890")
  @Description("getFirstException returns exception after the first batch step.")
  public void getFirstReturnsExceptionAfterFirstStep() {
    // stepOne stays clean, so the first exception can only be found on stepTwo.
    addSteps(stepOne, stepTwo);
    // No FIRST_EXCEPTION in order to trigger the EE-7890 bug if it comes back
    record.markAsFailedInStep(stepTwo, LAST_EXCEPTION);

    Exception exception = record.getFirstException();

    assertThat(exception, is(LAST_EXCEPTION));
  }

  @Test
  @Description("getLastException returns null if no exceptions exist.")
  public void getLastReturnsNullIfNoExceptions() {
    addSteps(stepOne);

    Exception exception = record.getLastException();

    assertThat(exception, nullValue());
  }

  @Test
  @Description("getLastException returns exception in the last batch step.")
  public void getLastReturnsExceptionAtLastStep() {
    addSteps(stepOne, stepTwo);
    record.markAsFailedInStep(stepOne, FIRST_EXCEPTION);
    record.markAsFailedInStep(stepTwo, LAST_EXCEPTION);

    Exception exception = record.getLastException();

    assertThat(exception, is(LAST_EXCEPTION));
  }

  @Test
  @Description("getLastException returns exception before the last batch step.")
  public void getLastReturnsExceptionBeforeLastStep() {
    addSteps(stepOne, stepTwo);
    // The last registered step has no exception, so the search has to end at stepOne.
    record.markAsFailedInStep(stepOne, FIRST_EXCEPTION);

    Exception exception = record.getLastException();

    assertThat(exception, is(FIRST_EXCEPTION));
  }
}
