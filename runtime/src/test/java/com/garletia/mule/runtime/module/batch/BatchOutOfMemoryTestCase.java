/*
 * Checks that when processing a record throws OutOfMemoryError, the record work rolls back its
 * transaction context. Setup makes the mocked job resolve the record's current step id to a step
 * whose onRecord throws. The test feeds that one record to the work and runs it on the calling
 * thread.
 */
package com.garletia.mule.runtime.module.batch;

import static java.util.Arrays.asList;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchRecordWork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class BatchOutOfMemoryTestCase extends AbstractMuleTestCase {

  private static final String JOB_NAME = "job";
  private static final String STEP_NAME = "step";

  /**
   * Deep stubs let the chained queue manager, stepping queue and poll calls be stubbed in one
   * expression.
   */
  @Mock(answer = Answers.RETURNS_DEEP_STUBS)
  private BatchEngine batchEngine;

  @Mock
  private BatchJobAdapter job;

  @Mock(answer = Answers.RETURNS_DEEP_STUBS)
  private BatchTransactionContext ctx;

  @Mock
  private BatchStepAdapter step;

  @Mock
  private Record record;

  @Before
  public void setUp() throws Exception {
    when(job.getName()).thenReturn(JOB_NAME);
    when(job.getStepById(STEP_NAME)).thenReturn(step);
    // The error is thrown only for this record and this transaction context.
    when(step.onRecord(record, ctx)).thenThrow(new OutOfMemoryError());
    // The record names STEP_NAME as its current step, which the job resolves to the throwing step.
    when(record.getCurrentStepId()).thenReturn(STEP_NAME);
  }

  @Test
  public void outOfMemory() throws Exception {
    // A poll of the stepping queue for any job instance with this context returns the single
    // record.
    when(batchEngine.getBatchQueueManager().steppingQueue(any(BatchJobInstanceAdapter.class)).poll(ctx))
        .thenReturn(asList(record));

    BatchRecordWork work =
        new BatchRecordWork(batchEngine, job, ctx, mock(BatchProcessingListener.class), asList(record));

    // run has to return normally for the rollback check to be reached, so the error is not
    // expected to escape it.
    work.run();
    verify(ctx).rollback();
  }
}
