/*
 * Checks the plain-text error report that ErrorsInTextBatchResultReporter builds from a
 * DefaultBatchJobResult. With no records recorded, the report must be an empty string. In the
 * failure case, a mocked job with two named steps and three mocked records are folded into the
 * result with updateFor, and the report is split on the platform line separator. It must then have
 * exactly six lines, with one row for each error type and step pair.
 */
package com.garletia.mule.runtime.module.batch.reporting;

import static com.garletia.mule.runtime.module.batch.BatchTestUtils.MULE_ANY;
import static com.garletia.mule.runtime.module.batch.BatchTestUtils.buildBatchError;
import static java.lang.System.lineSeparator;
import static junit.framework.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.reporting.ErrorsInTextBatchResultReporter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.core.api.error.Errors;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class ErrorsInTextBatchResultReporterTestCase extends AbstractMuleTestCase {

  private static final String STEP1_NAME = "step1";
  private static final String STEP2_NAME = "step2";

  private ErrorsInTextBatchResultReporter reporter;

  @Mock
  private BatchJobAdapter job;

  /**
   * The result is shared by both tests; each JUnit test runs on a new instance, so failures from
   * one never leak into the other.
   */
  private final DefaultBatchJobResult result = new DefaultBatchJobResult("");

  @Before
  public void setUp() throws Exception {
    reporter = new ErrorsInTextBatchResultReporter();
  }

  @Test
  public void reportWithNoFailures() throws Exception {
    assertEquals("", reporter.buildReport(job, result));
  }

  @Test
  public void reportFailures() {
    List<BatchStep> steps = new ArrayList<>();
    BatchStepAdapter step1 = mock(BatchStepAdapter.class);
    when(step1.getName()).thenReturn(STEP1_NAME);
    steps.add(step1);

    BatchStepAdapter step2 = mock(BatchStepAdapter.class);
    when(step2.getName()).thenReturn(STEP2_NAME);
    steps.add(step2);

    // The job resolves step ids back to the step mocks, and the records' current step ids use
    // these same names.
    when(job.getStepById(STEP1_NAME)).thenReturn(step1);
    when(job.getStepById(STEP2_NAME)).thenReturn(step2);
    when(job.getSteps()).thenReturn(steps);

    List<Record> records = new ArrayList<>();
    records.add(getMockRecord(STEP1_NAME, buildBatchError(new DefaultMuleException("hello"), Errors.CRITICAL_ERROR_TYPE)));
    records.add(getMockRecord(STEP2_NAME, buildBatchError(new IllegalArgumentException("goodbye"), MULE_ANY)));
    // The third record sits in step2 but has no error, so it must add no row and must not raise
    // the step2 count above 1.
    records.add(getMockRecord(STEP2_NAME, null));

    result.updateFor(job, records);

    String[] output = reporter.buildReport(job, result).split(lineSeparator());
    // The six lines hold exactly two error rows, at indices 3 and 4; the test does not inspect the
    // other four.
    assertEquals(6, output.length);

    String firstDataLine = output[3];
    assertTrue(firstDataLine.contains(Errors.CRITICAL_ERROR_TYPE.toString()));
    assertTrue(firstDataLine.contains(STEP1_NAME));
    // "1" is the failure count for this row: one record failed in step1 with the critical error
    // type.
    assertTrue(firstDataLine.contains("1"));

    String secondDataLine = output[4];
    assertTrue(secondDataLine.contains(MULE_ANY.toString()));
    assertTrue(secondDataLine.contains(STEP2_NAME));
    assertTrue(secondDataLine.contains("1"));
  }

  /**
   * Builds a record positioned at the given step. With an error, that step's error and a
   * failed-step count of 1 are stubbed. Without one, every step reports a null error and the
   * failed count keeps Mockito's default of 0.
   */
  private Record getMockRecord(String stepName, BatchError error) {
    Record record = mock(Record.class);
    when(record.getCurrentStepId()).thenReturn(stepName);
    if (error != null) {
      when(record.getErrorForStep(stepName)).thenReturn(error);
      when(record.getFailedStepsCount()).thenReturn(1);
    } else {
      when(record.getErrorForStep(anyString())).thenReturn(null);
    }
    return record;
  }
}
