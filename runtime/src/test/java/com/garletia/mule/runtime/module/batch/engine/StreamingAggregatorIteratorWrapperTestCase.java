/*
 * Checks that StreamingAggregatorIteratorWrapper keeps the transaction context it is given in step
 * with the output transactions. Ten blocks of two mock records are streamed through it, and a
 * stubbed output buffer commits its transaction context on every second add. After the iterator is
 * drained, the test expects nine commits on the output context, and nine commits and nine
 * transaction begins on ctx, which is one fewer than the number of blocks.
 */
package com.garletia.mule.runtime.module.batch.engine;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.RecordBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.StreamingAggregatorIteratorWrapper;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.BatchTransactionContextProvider;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.tck.junit4.AbstractMuleTestCase;

@RunWith(MockitoJUnitRunner.class)
@Feature("Batch module")
public class StreamingAggregatorIteratorWrapperTestCase extends AbstractMuleTestCase {

  /**
   * Serves as the number of records per block, the aggregation size given to the wrapper and the
   * add count at which the stubbed buffer commits, so all three stay equal.
   */
  private static final int BLOCK_SIZE = 2;

  private StreamingAggregatorIteratorWrapper iterator;

  @Mock
  private BatchTransactionContextProvider outputContextProvider;

  @Mock
  private BatchTransactionContext ctx;

  @Mock
  private BatchJobInstanceAdapter jobInstance;

  @Mock
  private RecordBuffer outputQueueBuffer;



  @Test
  @Description("Tests that tx from input queues are resolved as the tx of the output queues are")
  public void inputAndOutputTransactionsAreInSync() throws Exception {
    int blockCount = 10;
    List<List<Record>> payload = buildRecordsList(blockCount, BLOCK_SIZE);
    BatchTransactionContext outputContext = mock(BatchTransactionContext.class);
    // Every output context request for jobInstance returns this one mock, so commits made through
    // any output transaction are all counted on it.
    when(outputContextProvider.get(jobInstance)).thenReturn(outputContext);

    AtomicInteger outputBlockCounter = new AtomicInteger(0);
    // Counts add calls, and on each BLOCK_SIZE-th call commits the context passed as argument 1
    // and resets the count, so successive adds return 1, 2, 1, 2 and so on.
    when(outputQueueBuffer.add(same(jobInstance), any(BatchTransactionContext.class), any()))
        .thenAnswer(inv -> {
          int retVal = outputBlockCounter.addAndGet(1);

          if (retVal == BLOCK_SIZE) {
            ((BatchTransactionContext) inv.getArgument(1)).commit();

            outputBlockCounter.set(0);
          }

          return retVal;
        });
    iterator = new StreamingAggregatorIteratorWrapper(payload.iterator(), outputContextProvider, ctx,
                                                      jobInstance, outputQueueBuffer,
                                                      BLOCK_SIZE);
    while (iterator.hasNext()) {
      iterator.next();
    }

    // Ten blocks give nine expected commits on each context and nine begins on ctx.
    final int resolvedTxCount = blockCount - 1;

    verify(outputContext, times(resolvedTxCount)).commit();
    verify(ctx, times(resolvedTxCount)).commit();
    verify(ctx, times(resolvedTxCount)).beginTransaction();
  }

  /**
   * With blockCount 10 and blockSize 2, this builds ten lists of two mock records each, or twenty
   * records in all.
   */
  private List<List<Record>> buildRecordsList(int blockCount, int blockSize) {
    List<List<Record>> blocks = new ArrayList<>(blockCount);
    for (int i = 0; i < blockCount; i++) {
      List<Record> block = new ArrayList<>(blockSize);
      blocks.add(block);
      for (int j = 0; j < blockSize; j++) {
        Record record = mock(Record.class);
        when(record.getPayload()).thenReturn(new TypedValue<>("", DataType.STRING));
        block.add(record);
      }
    }

    return blocks;
  }

}
