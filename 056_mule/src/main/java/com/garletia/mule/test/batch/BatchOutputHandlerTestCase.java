/*
 * Runs named flows from the output-handler batch config, each with the same test payload, waits
 * for the job to terminate, then checks the job's success flag, the payload left on each result
 * record and the error recorded on it. The eight tests fall into four outcome patterns. Success
 * with byte-array payloads and no errors. Failure with byte-array payloads and APP:EXPECTED
 * errors. Failure with null payloads and errors whose description starts with "write". Failure
 * with null payloads and APP:EXPECTED errors carrying a nested "write" failure. The shared assert
 * helpers read resultRecords by position 0 to 2, so the order of records matters.
 */
package com.garletia.mule.test.batch;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.core.StringStartsWith.startsWith;
import static org.mule.runtime.api.metadata.TypedValue.unwrap;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.junit.Test;

public class BatchOutputHandlerTestCase extends AbstractBatchTestCase {

  /**
   * The same text is used in two ways: as a prefix of the detailed description in
   * assertFailWriteErrors, and as the exact description of the handling failure in
   * assertWhileReadingErrors.
   */
  private static final String EXPECTED_FAIL_WRITE_MESSAGE = "write";

  @Override
  protected String getConfigFile() {
    return "batch-output-handler-config.xml";
  }

  @Test
  public void outputHandlerPayload() throws Exception {
    doTest("outputHandlerPayload", createTestPayload());
    awaitJobTermination();

    assertThat(wasJobSuccessful(), is(true));
    assertByteArrayPayloads();
    assertNoExceptions();
  }

  @Test
  public void exceptionWithOutputHandlerPayload() throws Exception {
    doTest("exceptionWithOutputHandlerPayload", createTestPayload());
    awaitJobTermination();

    // The job is reported as failed even though every record still carries its byte-array payload.
    assertThat(wasJobSuccessful(), is(false));
    assertByteArrayPayloads();
    assertComponentFailureErrors();
  }

  @Test
  public void failingWriteOutputHandlerPayload() throws Exception {
    doTest("failingWriteOutputHandlerPayload", createTestPayload());
    awaitJobTermination();

    // Here the records end with null payloads rather than bytes, and the error text starts with
    // the write message.
    assertThat(wasJobSuccessful(), is(false));
    assertNullPayloads();
    assertFailWriteErrors();
  }

  @Test
  public void exceptionWithFailingWriteOutputHandlerPayload() throws Exception {
    doTest("exceptionWithFailingWriteOutputHandlerPayload", createTestPayload());
    // Unlike the tests without an explicit timeout, this one waits using the overload that takes
    // getTestTimeoutSecs(), as do the other two tests that expect payload plus error checks after
    // a failing job.
    awaitJobTermination(getTestTimeoutSecs());

    assertThat(wasJobSuccessful(), is(false));
    assertNullPayloads();
    assertWhileReadingErrors();
  }

  @Test
  public void failingSerializationOutputHandlerPayload() throws Exception {
    doTest("failingSerializationOutputHandlerPayload", createTestPayload());
    awaitJobTermination();

    // Expects exactly the outcome of outputHandlerPayload: a successful job, byte payloads and no
    // errors.
    assertThat(wasJobSuccessful(), is(true));
    assertByteArrayPayloads();
    assertNoExceptions();
  }

  @Test
  public void exceptionWithFailingSerializationOutputHandlerPayload() throws Exception {
    doTest("exceptionWithFailingSerializationOutputHandlerPayload", createTestPayload());
    awaitJobTermination(getTestTimeoutSecs());

    assertThat(wasJobSuccessful(), is(false));
    assertByteArrayPayloads();
    assertComponentFailureErrors();
  }

  @Test
  public void failingWriteSerializationOutputHandlerPayload() throws Exception {
    doTest("failingWriteSerializationOutputHandlerPayload", createTestPayload());
    awaitJobTermination();

    assertThat(wasJobSuccessful(), is(false));
    assertNullPayloads();
    assertFailWriteErrors();
  }

  @Test
  public void exceptionWithFailingWriteSerializationOutputHandlerPayload() throws Exception {
    doTest("exceptionWithFailingWriteSerializationOutputHandlerPayload", createTestPayload());
    awaitJobTermination(getTestTimeoutSecs());

    assertThat(wasJobSuccessful(), is(false));
    assertNullPayloads();
    assertWhileReadingErrors();
  }

  /**
   * hasSize(3) is checked first so that the positional gets cannot fail with an index error.
   * Record 0 must decode to Apple, 1 to Banana and 2 to Orange.
   */
  protected void assertByteArrayPayloads() {
    assertThat(resultRecords, hasSize(3));
    assertThat(resultRecords.get(0).getPayload(), isByteArrayFor("Apple"));
    assertThat(resultRecords.get(1).getPayload(), isByteArrayFor("Banana"));
    assertThat(resultRecords.get(2).getPayload(), isByteArrayFor("Orange"));
  }

  protected void assertNullPayloads() {
    assertThat(resultRecords, hasSize(3));
    // unwrap strips a TypedValue wrapper, so a wrapper holding null still counts as a null
    // payload.
    assertThat(unwrap(resultRecords.get(0).getPayload()), is(nullValue()));
    assertThat(unwrap(resultRecords.get(1).getPayload()), is(nullValue()));
    assertThat(unwrap(resultRecords.get(2).getPayload()), is(nullValue()));
  }

  protected void assertNoExceptions() {
    // No size check here, so with fewer than three records get(2) throws instead of giving an
    // assertion message.
    assertThat(resultRecords.get(0).getLastError(), nullValue());
    assertThat(resultRecords.get(1).getLastError(), nullValue());
    assertThat(resultRecords.get(2).getLastError(), nullValue());
  }

  protected void assertComponentFailureErrors() {
    // Compares the error type's string form, namespace and identifier joined by a colon, for
    // example "APP:EXPECTED".
    assertThat(resultRecords.get(0).getLastError().getErrorType().toString(), is("APP:EXPECTED"));
    assertThat(resultRecords.get(1).getLastError().getErrorType().toString(), is("APP:EXPECTED"));
    assertThat(resultRecords.get(2).getLastError().getErrorType().toString(), is("APP:EXPECTED"));
  }

  protected void assertFailWriteErrors() {
    assertThat(resultRecords.get(0).getLastError().getDetailedDescription(), startsWith(EXPECTED_FAIL_WRITE_MESSAGE));
    assertThat(resultRecords.get(1).getLastError().getDetailedDescription(), startsWith(EXPECTED_FAIL_WRITE_MESSAGE));
    assertThat(resultRecords.get(2).getLastError().getDetailedDescription(), startsWith(EXPECTED_FAIL_WRITE_MESSAGE));
  }

  protected void assertWhileReadingErrors() {

    assertThat(resultRecords.get(0).getLastError().getErrorType().toString(), is("APP:EXPECTED"));
    // Besides the top-level APP:EXPECTED type, each record's error must carry a failure during
    // handling whose description is exactly "write", not merely starting with it.
    assertThat(resultRecords.get(0).getLastError().getFailureDuringHandling().getDescription(), is(EXPECTED_FAIL_WRITE_MESSAGE));

    assertThat(resultRecords.get(1).getLastError().getErrorType().toString(), is("APP:EXPECTED"));
    assertThat(resultRecords.get(1).getLastError().getFailureDuringHandling().getDescription(), is(EXPECTED_FAIL_WRITE_MESSAGE));

    assertThat(resultRecords.get(2).getLastError().getErrorType().toString(), is("APP:EXPECTED"));
    assertThat(resultRecords.get(2).getLastError().getFailureDuringHandling().getDescription(), is(EXPECTED_FAIL_WRITE_MESSAGE));
  }

  private Matcher<? super Object> isByteArrayFor(final String expectedValue) {
    return new BaseMatcher<Object>() {

      @Override
      public boolean matches(Object item) {
        item = unwrap(item);
        // Anything that is not a byte array after unwrapping, null included, never matches. The
        // bytes are decoded with the platform default charset before being compared with equals.
        return item instanceof byte[] && new String((byte[]) item).equals(expectedValue);
      }

      @Override
      public void describeTo(Description description) {
        description.appendValue(expectedValue);
      }

      @Override
      public void describeMismatch(Object item, Description description) {
        // Three cases give a readable mismatch: a null payload, a non-byte value shown with its
        // class name, or a byte array decoded to text so it can be compared against the expected
        // word.
        item = unwrap(item);
        if (item == null) {
          description.appendText("was ").appendValue(null);
        } else if (!(item instanceof byte[])) {
          description.appendText("was " + item.getClass().getName() + ": ").appendValue(item.toString());
        } else {
          description.appendText("was ").appendValue(new String((byte[]) item));
        }

      }
    };
  }
}
