/*
 * Runs batch jobs from batch-serialization-config.xml whose payloads are either not serializable
 * or date types, and checks that the jobs finish as expected. Each test starts a job with doTest
 * and waits with awaitJobTermination. Only then does it read resultRecords and wasJobSuccessful,
 * or defer to FlowAssert.verify for the job's own assertions.
 */
package com.garletia.mule.test.batch;

import static java.util.Arrays.asList;
import static junit.framework.Assert.assertEquals;
import static junit.framework.Assert.assertTrue;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.mule.runtime.api.metadata.TypedValue.unwrap;

import com.garletia.mule.runtime.module.batch.api.record.Record;

import io.qameta.allure.Issue;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.junit.Test;
import org.mule.tck.processor.FlowAssert;
import org.mule.tests.api.pojos.PlainPojo;

public class BatchSerializationTestCase extends AbstractBatchTestCase {

  @Override
  protected String getConfigFile() {
    return "batch-serialization-config.xml";
  }

  @Test
  public void nonSerializableInput() throws Exception {
    checkSerialized("nonSerializableInput");
  }

  @Test
  public void nonSerializablePayloadInStep() throws Exception {
    checkSerialized("nonSerializablePayloadInStep");
  }

  @Test
  @Issue("W-13510045")
  public void nonSerializablePayloadFromSdkOperationInStep() throws Exception {
    // Skipped on Java 17 and later
    if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_17)) {
      return;
    }
    // Null input. Success requires at least one record whose payload equals a fresh PlainPojo,
    // which relies on PlainPojo equality rather than identity.
    doTest("nonSerializablePayloadFromSdkOperationInStep", null);
    awaitJobTermination();
    FlowAssert.verify("nonSerializablePayloadFromSdkOperationInStep");

    assertTrue(wasJobSuccessful());
    assertThat(resultRecords.size(), is(greaterThanOrEqualTo(1)));

    for (Record resultRecord : resultRecords) {
      assertThat(resultRecord.getPayload().getValue(), is(new PlainPojo()));
    }
  }

  @Test
  public void nonSerializablePayloadInLastStep() throws Exception {
    checkSerialized("nonSerializablePayloadInLastStep");
  }

  @Test
  public void sqlTimestampPayload() throws Exception {
    // All four date tests use the same millisecond value and vary only the java.util.Date subtype.
    assertDateInJob("sqlTimestampPayload", new Timestamp(1401376405000l));
  }

  @Test
  public void sqlDatePayload() throws Exception {
    assertDateInJob("sqlDatePayload", new Date(1401376405000l));
  }

  @Test
  public void sqlTimePayload() throws Exception {
    assertDateInJob("sqlTimePayload", new Time(1401376405000l));
  }

  @Test
  public void javaDatePayload() throws Exception {
    assertDateInJob("javaDatePayload", new java.util.Date(1401376405000l));
  }

  private void assertDateInJob(String jobName, java.util.Date date) throws Exception {
    // The same date instance is sent three times as the input list; the actual checks live in the
    // job's FlowAssert assertions.
    doTest(jobName, asList(date, date, date));
    awaitJobTermination();
    FlowAssert.verify(jobName);
  }

  /**
   * Only the first result record is inspected, and its unwrapped payload must be APPLE.
   */
  private void checkSerialized(String jobName) throws Exception {
    doTest(jobName, createTestPayload());
    awaitJobTermination();

    assertTrue(wasJobSuccessful());
    assertTrue(resultRecords.size() >= 1);
    assertEquals("APPLE", (String) unwrap(resultRecords.get(0).getPayload()));
  }
}
