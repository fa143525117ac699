/*
 * Flattens an iterator of record blocks from the input queue into a record-by-record stream that a
 * chain can iterate, as bare payloads or as event configurers carrying the record's variables.
 * Each time a new record is taken, the one returned before it is moved into the output buffer
 * through a provider whose contexts commit or roll back the input context together with the output
 * one, so a record leaves the input queue as it enters the output. The last record stays in
 * previous until the caller collects it with getPrevious; commit and rollback act on the input
 * context, close on the delegate.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static org.mule.runtime.api.message.Message.of;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.api.record.RecordELAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.BaseBatchTransactionContextWrapper;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.BatchTransactionContextProvider;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Iterator;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.streaming.HasSize;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.Closeable;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.internal.routing.outbound.EventBuilderConfigurer;
import org.mule.runtime.core.internal.routing.outbound.EventBuilderConfigurerIterator;

public class StreamingAggregatorIteratorWrapper implements EventBuilderConfigurerIterator<Object>, HasSize, Closeable {

  private final Iterator<List<Record>> delegate;
  private final BatchTransactionContextProvider outputContextProvider;
  private final BatchTransactionContext ctx;
  private final BatchJobInstanceAdapter jobInstance;
  private final RecordBuffer outputQueueBuffer;
  private final int blockSize;

  /**
   * Wraps each output context: after an output commit the input context is committed and a new
   * input transaction begun; after an output rollback the input context is rolled back too.
   */
  private final BatchTransactionContextProvider syncedOutputContextProvider = new BatchTransactionContextProvider() {

    @Override
    public BatchTransactionContext get(BatchJobInstanceAdapter jobInstance) {
      BatchTransactionContext txCtx = outputContextProvider.get(jobInstance);

      return new BaseBatchTransactionContextWrapper(txCtx) {

        @Override
        public void commit() throws ResourceManagerException {
          super.commit();
          StreamingAggregatorIteratorWrapper.this.commit();
          // A new transaction is needed because iteration keeps reading the input queue under the
          // same context after this commit.
          StreamingAggregatorIteratorWrapper.this.ctx.beginTransaction();
        }

        @Override
        public void rollback() throws ResourceManagerException {
          super.rollback();
          StreamingAggregatorIteratorWrapper.this.rollback();
        }
      };
    }
  };

  /**
   * Iterator over the current block; null between blocks, which makes hasNext and nextRecord fall
   * back to the delegate.
   */
  private Iterator<Record> block = null;
  private Pair<Record, RecordELAdapter> previous = null;

  public StreamingAggregatorIteratorWrapper(Iterator<List<Record>> delegate,
                                            BatchTransactionContextProvider outputContextProvider,
                                            BatchTransactionContext ctx,
                                            BatchJobInstanceAdapter jobInstance,
                                            RecordBuffer outputQueueBuffer, int blockSize) {

    this.delegate = delegate;
    this.outputContextProvider = outputContextProvider;
    this.ctx = ctx;
    this.jobInstance = jobInstance;
    this.outputQueueBuffer = outputQueueBuffer;
    this.blockSize = blockSize;
  }

  @Override
  public boolean hasNext() {
    return block != null ? block.hasNext() : delegate.hasNext();
  }

  protected Pair<Record, RecordELAdapter> nextRecord() {
    if (block == null) {
      block = delegate.next().iterator();
    }

    Record record = block.next();
    // Clearing the used-up block lets hasNext ask the delegate; e.g. with blocks [a,b] and [c],
    // after b the block is null and hasNext finds [c].
    if (!block.hasNext()) {
      block = null;
    }

    // The record handed out on the previous call is buffered only now, one step late, so the
    // record the caller currently holds is not yet written.
    if (previous != null) {
      BufferUtils.addToBufferInSplitTransaction(jobInstance, outputQueueBuffer, null, syncedOutputContextProvider,
                                                previous.getFirst());
    }

    previous = new Pair<>(record, new RecordELAdapter(record));
    return previous;
  }

  @Override
  public Object next() {
    return nextRecord().getFirst().getPayload();
  }

  @Override
  public EventBuilderConfigurer nextEventBuilderConfigurer() {
    Pair<Record, RecordELAdapter> record = nextRecord();

    return new EventBuilderConfigurer() {

      @Override
      public void configure(CoreEvent.Builder builder) {
        builder
            .message(of(record.getFirst().getPayload()))
            .addVariable("record", (Object) record.getSecond());

        record.getFirst().getAllVariables().forEach(builder::addVariable);
      }

      @Override
      public void eventCompleted() {
        // Writes changes made through the adapter back into the record once the event completes.
        record.getFirst().updateWith(record.getSecond());
      }
    };
  }

  @Override
  public void close() throws MuleException {
    if (delegate instanceof Closeable) {
      ((Closeable) delegate).close();
    }
  }

  public void commit() {
    BatchUtils.commit(ctx);
  }

  public void rollback() {
    BatchUtils.rollback(ctx);
  }

  @Override
  public void remove() {
    delegate.remove();
  }

  @Override
  public int getSize() {
    if (delegate instanceof HasSize) {
      // An estimate from the block count: 3 blocks with blockSize 100 report 300 even when the
      // last block is shorter; -1 means the size is unknown.
      return ((HasSize) delegate).getSize() * blockSize;
    } else {
      return -1;
    }
  }

  public Record getPrevious() {
    return previous != null ? previous.getFirst() : null;
  }
}
