/*
 * Streams a batch step's records through an aggregator as one lazily read iterator, instead of
 * cutting fixed blocks. Added records go to a per-instance input queue buffer under input
 * transaction contexts. A flush flushes that buffer and builds a chain event whose payload wraps
 * an iterator over the instance's streaming input queue. After the chain ends, on success or
 * error, the rest of the iterator is drained into the output buffer, that buffer is flushed, and
 * the output queue is polled list by list, each list being marked in error when the chain failed
 * and then routed by the engine. Input and output use separate context providers, and the wrapper
 * is committed on success and rolled back on error, in both cases only after routing.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchProcessingTemplate;
import com.garletia.mule.runtime.module.batch.internal.engine.DefaultBatchEngine;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.BatchTransactionContextProvider;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.ManagedBatchTransactionContextProvider;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.tracer.api.EventTracer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RecordBuffer} implementation that aggregates the records into a Iterator.
 * <p>
 * Incoming {@link Record}s get routed first into an input queue associated to their instance.
 * Then, the buffer assembles a Iterator that pulls from that queue, and produces
 * events to process passing that Iterator into the {@link CoreEvent} payload
 * <p>
 * When that payload is consumed, a second queue is consumed and the records are routed to the standard complete, on error or
 * step route via the {@link BatchEngine}.
 */
public class StreamingAggregatorBuffer extends AggregatorRecordBuffer {

  private static final Logger LOGGER = LoggerFactory.getLogger(StreamingAggregatorBuffer.class);

  /**
   * Buffer that add() writes into; forget() flushes and forgets it per instance, and size() reads
   * both its pending size and its flushed-record count.
   */
  private final StreamingAggregatorInputQueueBuffer inputQueueBuffer;
  /**
   * Receives records from the iterator wrapper and from consumePayload; flushOutputBuffer flushes
   * it before the output queue is drained.
   */
  private final RecordBuffer outputQueueBuffer;
  /**
   * Supplies the streaming input and output queues for each job instance of this step.
   */
  private final BatchQueueManager queueManager;

  /**
   * Instances with a flush in progress; the set is backed by a ConcurrentHashMap so flush() can
   * detect a second flush of the same instance from any thread.
   */
  private final Set<BatchJobInstanceAdapter> flushingInstances = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Per-instance contexts for reading the input queue; configureChainEvent fetches one and hands
   * it to the wrapper.
   */
  private final BatchTransactionContextProvider inputContexts;
  /**
   * Per-instance contexts for the output side, shared with the wrapper and read again in
   * backToSteppingQueue.
   */
  private final BatchTransactionContextProvider outputContexts;


  /**
   * Creates a new instance
   *
   * @param batchEngine     the {@link BatchEngine} that owns this buffer
   * @param step              the {@link BatchStepAdapter} that owns this buffer
   * @param chain             the {@link Processor} to invoke for the processed records
   * @param notificationDispatcher notification dispatcher
   * @param muleContext       the Mule context
   * @param coreEventTracer   the event tracer
   * @param exceptionsDisabled whether record exceptions are disabled
   */
  public StreamingAggregatorBuffer(
                                   BatchEngine batchEngine,
                                   BatchStepAdapter step,
                                   Processor chain,
                                   NotificationDispatcher notificationDispatcher,
                                   MuleContext muleContext,
                                   EventTracer<CoreEvent> coreEventTracer,
                                   boolean exceptionsDisabled) {
    // Block size 0 goes to the superclass; the engine's per-instance block size is read later and
    // given to the iterator wrapper instead.
    super(String.format("batch-step-%s-streaming-aggregator-buffer", step.getName()), 0/*block size*/, batchEngine, step, chain,
          step.getLocation(), notificationDispatcher, muleContext, coreEventTracer, exceptionsDisabled);

    queueManager = batchEngine.getBatchQueueManager();

    inputQueueBuffer = new StreamingAggregatorInputQueueBuffer(batchEngine, step, exceptionsDisabled);
    outputQueueBuffer = new StreamingAggregatorOutputQueueBuffer(batchEngine, step, exceptionsDisabled);

    // we keep separate contexts since input records must be committed once they are consumed from the input queue
    inputContexts = newProvider();

    // but output records must only be committed AFTER they have been submitted to the next step
    outputContexts = newProvider();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record) {
    // Registers one more consumer on the record's completion callback before the record is
    // buffered.
    record.getCompletionCallback().incrementConsumers();
    // Both the caller's ctx and the inputContexts provider are handed to the split-transaction
    // helper, which writes to the input buffer and supplies the returned count.
    return BufferUtils.addToBufferInSplitTransaction(jobInstance, inputQueueBuffer, ctx, inputContexts, record);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void forget(BatchJobInstanceAdapter jobInstance) {
    // Only the input side is flushed and forgotten here; the output buffer is flushed separately
    // on every route() call.
    inputQueueBuffer.flushAndForget(jobInstance);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
    // flush() already forgets the input buffer, so no further forget step is needed.
    flush(jobInstance);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void flush(BatchJobInstanceAdapter jobInstance) {
    // Set.add returns false when the instance is already present, so a nested or concurrent flush
    // of the same instance returns at once instead of opening a second stream.
    if (!flushingInstances.add(jobInstance)) {
      return;
    }

    // Pending input records are pushed out first, then the chain runs with an empty record map,
    // because the records reach the chain through the iterator built in configureChainEvent.
    try {
      forget(jobInstance);
      doFlush(jobInstance, new MultiMap<>());
    } finally {
      // Removed in finally, so a failed flush does not block later flushes of the instance.
      flushingInstances.remove(jobInstance);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized long size(BatchJobInstanceAdapter jobInstance) {
    // Adds the instance's pending input records to the count the input buffer reports as already
    // flushed.
    return inputQueueBuffer.size(jobInstance) + inputQueueBuffer.getFlushedRecordCount(jobInstance);
  }

  /**
   * Builds the chain event for a streaming flush by opening an iterator over the instance's input
   * queue in its input context and wrapping it with the output contexts, output buffer and engine
   * block size; when the wrapper has nothing, the wrapper is committed and closed and null is
   * returned, otherwise only the message value is replaced by the wrapper.
   */
  @Override
  protected CoreEvent configureChainEvent(CoreEvent event,
                                          BatchJobInstanceAdapter jobInstance,
                                          MultiMap<BatchTransactionContext, Record> records)
      throws MuleException {
    BatchTransactionContext ctx = inputContexts.get(jobInstance);
    Iterator<List<Record>> iterator = queueManager.streamingAggregatorInputQueue(jobInstance, step)
        .iterator(ctx);

    StreamingAggregatorIteratorWrapper wrapper = new StreamingAggregatorIteratorWrapper(iterator,
                                                                                        outputContexts,
                                                                                        ctx,
                                                                                        jobInstance,
                                                                                        outputQueueBuffer,
                                                                                        batchEngine.getBlockSize(jobInstance));

    // An empty queue is committed and closed here, because no payload will carry this wrapper into
    // the template's success or error hooks.
    if (!wrapper.hasNext()) {
      wrapper.commit();
      wrapper.close();
      return null;
    }

    return CoreEvent.builder(event).message(Message.builder(event.getMessage()).value(wrapper).build()).build();
  }

  /**
   * Flushes and forgets the instance's output buffer ahead of backToSteppingQueue draining the
   * output queue.
   */
  private void flushOutputBuffer(BatchJobInstanceAdapter jobInstance) {
    outputQueueBuffer.flushAndForget(jobInstance);
  }

  /**
   * Drains the instance's streaming output queue in its output context: each polled list is routed
   * and committed by updateStatisticsAndRoute, and a new transaction is begun for the next poll
   * until size reports zero; any exception rolls the open transaction back and is rethrown.
   */
  private void backToSteppingQueue(BatchJobInstanceAdapter jobInstance, Exception e) throws MuleException {
    BatchQueueDelegate outputQueue = queueManager.streamingAggregatorOutputQueue(jobInstance, step);
    BatchTransactionContext ctx = outputContexts.get(jobInstance);

    try {
      while (outputQueue.size(ctx) > 0) {
        List<Record> records = outputQueue.poll(ctx);
        updateStatisticsAndRoute(ctx, jobInstance, records, e);
        ctx.beginTransaction();
      }
      // Commits the transaction begun after the last poll.
      BatchUtils.commit(ctx);
    } catch (Exception thrown) {
      BatchUtils.rollback(ctx);
      throw thrown;
    }
  }

  /**
   * When e is non-null, every record in the list is marked in error with it before the engine
   * updates statistics and routes the list.
   */
  private void updateStatisticsAndRoute(BatchTransactionContext ctx,
                                        BatchJobInstanceAdapter jobInstance,
                                        List<Record> records,
                                        Exception e)
      throws MuleException {
    if (e != null) {
      markError(jobInstance, records, e);
    }
    batchEngine.updateStatisticsAndRoute(ctx, records);
    // The polled list is cleared after routing and before the commit.
    records.clear();
    // Each polled list is committed on its own, before the caller begins the next transaction.
    BatchUtils.commit(ctx);
  }

  /**
   * The template takes the wrapper from the payload in process(); after the chain, it routes
   * everything left in the stream and commits the wrapper on success, or routes with the exception
   * and rolls the wrapper back on failure.
   */
  @Override
  protected BatchProcessingTemplate makeProcessingTemplate(MultiMap<BatchTransactionContext, Record> records, Processor processor,
                                                           MuleContext muleContext) {
    return new BatchProcessingTemplate(processor, getLocation(), muleContext.getFlowTraceManager(),
        muleContext.getStreamCloserService()) {

      private StreamingAggregatorIteratorWrapper streamingIterator;

      @Override
      public CoreEvent process(BatchJobInstanceAdapter jobInstance, CoreEvent event, EventTracer<CoreEvent> coreEventTracer)
          throws MuleException {
        streamingIterator = (StreamingAggregatorIteratorWrapper) event.getMessage().getPayload().getValue();
        return super.process(jobInstance, event, coreEventTracer);
      }

      @Override
      protected void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent responseEvent)
          throws MuleException {
        // Routing runs before the commit, so the wrapper is committed only once its remaining
        // records have been drained and routed.
        route(jobInstance, streamingIterator, null);
        streamingIterator.commit();
      }

      @Override
      protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event)
          throws MuleException {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Exception was found processing streaming aggregator on step %s for instance %s of job %s",
                                     step.getName(), jobInstance.getId(), jobInstance.getOwnerJobName()));
          LOGGER.debug(DefaultBatchEngine.buildExceptionLogMessage(e));
        }
        // Runs the same drain and route with the exception, which marks every routed list in
        // error; the wrapper is rolled back afterwards.
        route(jobInstance, streamingIterator, e);
        streamingIterator.rollback();
      }
    };
  }

  /**
   * Reads the stream to its end so records the chain left unread still pass through the wrapper,
   * then adds the wrapper's previous record, if any, to the output buffer with no caller context.
   */
  private void consumePayload(BatchJobInstanceAdapter jobInstance,
                              StreamingAggregatorIteratorWrapper stream) {
    while (stream.hasNext()) {
      stream.next();
    }

    Record previous = stream.getPrevious();
    if (previous != null) {
      BufferUtils.addToBufferInSplitTransaction(jobInstance, outputQueueBuffer, null, outputContexts, previous);
    }
  }

  /**
   * Each step feeds the next: the stream is drained into the output buffer, the buffer is flushed,
   * then the output queue is polled and routed.
   */
  private void route(BatchJobInstanceAdapter jobInstance,
                     StreamingAggregatorIteratorWrapper stream,
                     Exception e)
      throws MuleException {
    consumePayload(jobInstance, stream);
    flushOutputBuffer(jobInstance);
    backToSteppingQueue(jobInstance, e);
  }

  private BatchTransactionContextProvider newProvider() {
    // Input and output each get their own provider instance, so their contexts stay apart.
    return new ManagedBatchTransactionContextProvider(batchEngine, true);
  }
}
