package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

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
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.streaming.HasSize;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.core.api.Closeable;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.internal.routing.outbound.EventBuilderConfigurer;
import org.mule.runtime.core.internal.routing.outbound.EventBuilderConfigurerIterator;

/**
 * Wraps an {@link Iterator} over blocks of records to:
 * <p>
 * 1. Commit / Rollback the {@link #ctx}
 * 2. Keep track of the previously returned item.
 * <p>
 * This {@link Iterator} is set as payload in a {@link org.mule.runtime.api.message.Message} to be processed by the
 * aggregator's chain.
 * <p>
 * Each block returned by {@link #delegate} is iterated record by record, so one iteration of {@link #delegate} can
 * produce multiple iterations on this wrapper.
 * <p>
 * The last emitted record can be retrieved with {@link #getPrevious()}. The {@link #previous} record is moved into the
 * output buffer when the next one is requested.
 */
public class StreamingAggregatorIteratorWrapper implements EventBuilderConfigurerIterator<Object>, HasSize, Closeable {

  /**
   * Provides the transactions used to move records into the output buffer
   */
  private final BatchTransactionContextProvider outputContextProvider;
  /**
   * Iterator over blocks of records
   */
  private final Iterator<List<Record>> delegate;
  /**
   * Main tx that is left open as long as this iterator lasts. Commit and rollback have to be done relative to this.
   */
  private final BatchTransactionContext ctx;

  private final BatchJobInstanceAdapter jobInstance;
  private final RecordBuffer outputQueueBuffer;
  private final int blockSize;

  /**
   * Committing an output transaction also commits the main input ctx and begins a new one, so a
   * record moved to the output queue is removed from the input queue in the same step; a rollback
   * rolls back both.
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
          // The input ctx must stay open for the rest of the iteration, so a new transaction
          // starts right after the commit.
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

  private Iterator<Record> block = null;

  /**
   * Keeps track of the last returned record
   */
  private Pair<Record, RecordELAdapter> previous = null;

  public StreamingAggregatorIteratorWrapper(Iterator<List<Record>> delegate,
                                            BatchTransactionContextProvider outputContextProvider,
                                            BatchTransactionContext ctx,
                                            BatchJobInstanceAdapter jobInstance,
                                            RecordBuffer outputQueueBuffer,
                                            int blockSize) {
    this.delegate = delegate;
    this.outputContextProvider = outputContextProvider;
    this.ctx = ctx;
    this.jobInstance = jobInstance;
    this.outputQueueBuffer = outputQueueBuffer;
    this.blockSize = blockSize;
  }

  /**
   * Iterator is not exhausted iff there are records left in the current block or if {@link #delegate} has
   * a next one.
   *
   * @return true if there are more elements
   */
  @Override
  public boolean hasNext() {
    // A non-null block always has a remaining record, because nextRecord sets block to null once
    // it is exhausted.
    return block != null ? block.hasNext() : delegate.hasNext();
  }

  protected Pair<Record, RecordELAdapter> nextRecord() {
    if (block == null) {
      block = delegate.next().iterator();
    }

    Record record = block.next();
    if (!block.hasNext()) {
      // Clearing the exhausted block makes hasNext and the next call fall back to the delegate.
      block = null;
    }

    // Move the previous record into the output buffer
    if (previous != null) {
      // The previous record is only moved now, once the chain has asked for the next one, so the
      // last record is still held when iteration ends.
      BufferUtils.addToBufferInSplitTransaction(jobInstance, outputQueueBuffer, null, syncedOutputContextProvider,
                                                previous.getFirst());
    }
    previous = new Pair<>(record, new RecordELAdapter(record));
    return previous;
  }

  /**
   * Return the payload of the next record in the iterator.
   *
   * @return a {@link Object}
   */
  @Override
  public Object next() {
    return nextRecord().getFirst().getPayload();
  }

  /**
   * Returns the {@link EventBuilderConfigurer} to set the payload and variables of the {@link CoreEvent}'s being iterated over.
   */
  @Override
  public EventBuilderConfigurer nextEventBuilderConfigurer() {
    Pair<Record, RecordELAdapter> record = nextRecord();
    return new EventBuilderConfigurer() {

      @Override
      public void configure(CoreEvent.Builder builder) {
        builder.message(Message.of(record.getFirst().getPayload()))
            .addVariable("record", record.getSecond());

        record.getFirst().getAllVariables().forEach(builder::addVariable);
      }

      @Override
      public void eventCompleted() {
        // Copies changes made through the record adapter during the chain back into the record.
        record.getFirst().updateWith(record.getSecond());
      }
    };
  }

  /**
   * Closes the {@link #delegate} if it is {@link Closeable}.
   *
   * @throws MuleException
   */
  @Override
  public void close() throws MuleException {
    if (delegate instanceof org.mule.runtime.core.api.Closeable) {
      ((org.mule.runtime.core.api.Closeable) delegate).close();
    }
  }

  /**
   * Commits the {@link #ctx}
   */
  public void commit() {
    BatchUtils.commit(ctx);
  }

  /**
   * Rolls back the {@link #ctx}
   */
  public void rollback() {
    BatchUtils.rollback(ctx);
  }

  /**
   * Delegates the removal to the {@link #delegate}.
   */
  @Override
  public void remove() {
    delegate.remove();
  }

  /**
   * Returns the size of the payload based on the number of blocks in the delegate and the blockSize.
   * <p>
   * We are assuming that all the blocks returned by delegate keep the expected blockSize until the last one.
   */
  @Override
  public int getSize() {
    if (delegate instanceof HasSize) {
      // Example: 4 blocks with blockSize 100 gives 400, even if the last block holds fewer
      // records.
      return ((HasSize) delegate).getSize() * blockSize;
    }

    // -1 signals that the size is unknown.
    return -1;
  }

  public Record getPrevious() {
    return previous != null ? previous.getFirst() : null;
  }
}
