/*
 * Tests how DefaultBatchJobResult tallies records per step, and how an immutable snapshot reports
 * error counts. The job resolves STEP_NAME to a mocked step, and mocked records are stubbed to
 * succeed or fail for it. The update test feeds five successful and five failed records, then
 * checks the received, succeeded and failed counts and the error summary. Other tests check that a
 * step never updated still has summaries, and that exception counts turn into errors in the
 * snapshot.
 */
package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.batch.BatchTestUtils.buildBatchError;
import static com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes.BATCH_ERROR_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepExceptionSummary;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class DefaultBatchJobResultTestCase extends AbstractMuleTestCase {

  /**
   * Ten records per block: half are built to succeed and half to fail.
   */
  private static final String STEP_NAME = "step";
  private static final int BLOCK_SIZE = 10;
  private static final int HALF_BLOCK = BLOCK_SIZE / 2;

  @Rule
  public MockitoRule rule = MockitoJUnit.rule();

  private final DefaultBatchJobResult jobResult = new DefaultBatchJobResult("");

  @Mock
  private BatchJobAdapter job;

  @Mock
  private BatchStepAdapter step;

  @Before
  public void setUp() {
    // The step id and the step's name are the same string, so lookups by id and by step object
    // agree.
    when(job.getStepById(STEP_NAME)).thenReturn(step);
    when(step.getName()).thenReturn(STEP_NAME);
  }

  @Test
  public void updateFor() {
    // Five successful mocks are followed by five failing ones, ten records in all.
    final List<Record> records = getSuccessfulRecords();
    records.addAll(getFailedRecords());

    jobResult.updateFor(job, records);

    BatchStepResult result = jobResult.getResultForStep(STEP_NAME);
    assertNotNull(result);
    // Expected counts: 10 received, 5 successful, 5 failed.
    assertEquals((long) BLOCK_SIZE, result.getReceivedRecords());
    assertEquals((long) HALF_BLOCK, result.getSuccessfulRecords());
    assertEquals((long) HALF_BLOCK, result.getFailedRecords());

    BatchStepErrorSummary summary = result.getErrorSummary();
    assertNotNull(summary);
    // Five distinct errors of the same type are expected to fall under one key in the summary,
    // with a count of 5.
    assertEquals(1L, summary.getErrorsCount().size());
    assertEquals(Long.valueOf(HALF_BLOCK), summary.getErrorsCount().values().iterator().next());
  }

  @Test
  public void exceptionSummaryIsNeverNull() {
    // The step was never updated, yet a result with a summary still comes back.
    assertNotNull(jobResult.getResultForStep(STEP_NAME).getExceptionSummary());
  }

  @Test
  public void errorSummaryIsNeverNull() {
    assertNotNull(jobResult.getResultForStep(STEP_NAME).getErrorSummary());
  }

  @Test
  public void snapshotCountsExceptionsWhenErrorSummaryIsEmpty() {
    // The step result's error summary is there but empty; its exception counts become errors in the snapshot.
    ((DefaultBatchStepExceptionSummary) jobResult.getResultForStep(STEP_NAME).getExceptionSummary())
        .account(IllegalStateException.class);
    BatchStepErrorSummary summary = new ImmutableBatchJobResult(jobResult).getResultForStep(STEP_NAME).getErrorSummary();
    // One accounted exception shows up as a count of 1 under the batch error type.
    assertEquals(Long.valueOf(1), summary.getErrorsCount().get(BATCH_ERROR_TYPE));
  }

  private List<Record> getSuccessfulRecords() {
    final List<Record> records = new ArrayList<>(BLOCK_SIZE / 2);
    // Each record reports no error and no failure for the step, and its current step is STEP_NAME.
    for (int i = 0; i < BLOCK_SIZE / 2; i++) {
      final Record record = mock(Record.class);
      when(record.getErrorForStep(STEP_NAME)).thenReturn(null);
      when(record.isFailedFor(step)).thenReturn(false);
      when(record.getCurrentStepId()).thenReturn(STEP_NAME);

      records.add(record);
    }

    return records;
  }

  private List<Record> getFailedRecords() {
    // Gets a fresh set of five mocks, distinct from any earlier set, and stubs each one again as
    // failed.
    final List<Record> records = new ArrayList<>(getSuccessfulRecords());

    for (Record record : records) {
      // Each failed record gets its own new error of type MULE_ANY.
      when(record.getErrorForStep(STEP_NAME)).thenReturn(buildBatchError());
      when(record.isFailedFor(step)).thenReturn(true);
    }

    return records;
  }
}
