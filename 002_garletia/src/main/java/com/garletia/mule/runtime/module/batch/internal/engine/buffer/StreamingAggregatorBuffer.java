/*
 * Runs a batch step's streaming aggregator. Records added to the step are queued into the step's
 * input queue through StreamingAggregatorInputQueueBuffer. When the chain runs,
 * configureChainEvent turns that queue into one lazily iterated StreamingAggregatorIteratorWrapper
 * payload, which moves each consumed record into the output buffer. After the chain returns or
 * throws, the processing template drains what the chain left unread, flushes the output buffer and
 * polls the output queue back into routing, marking records failed when the chain threw. Input and
 * output transaction contexts come from two separate per-instance providers.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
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
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.tracer.api.EventTracer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingAggregatorBuffer extends AggregatorRecordBuffer {

  private static final Logger LOGGER = LoggerFactory.getLogger(StreamingAggregatorBuffer.class);
  private final StreamingAggregatorInputQueueBuffer inputQueueBuffer;
  private final RecordBuffer outputQueueBuffer;
  private final BatchQueueManager queueManager;
  /**
   * Job instances with a flush in progress; the concurrent set lets flush turn away a second,
   * overlapping flush of the same instance from any thread.
   */
  private final Set<BatchJobInstanceAdapter> flushingInstances = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Per-instance context used both to enqueue into and to read from the input queue.
   */
  private final BatchTransactionContextProvider inputContexts;
  /**
   * Per-instance context for the output side; the iterator wrapper wraps it so that each output
   * commit also commits the input context.
   */
  private final BatchTransactionContextProvider outputContexts;

  public StreamingAggregatorBuffer(BatchEngine batchEngine, BatchStepAdapter step,
                                   Processor chain, NotificationDispatcher notificationDispatcher,
                                   MuleContext muleContext, EventTracer<CoreEvent> eventContextTracer) {
    super(String.format("batch-step-%s-streaming-aggregator-buffer", step.getName()), 0, batchEngine, step, chain,
          step.getLocation(),
          notificationDispatcher, muleContext, eventContextTracer);
    queueManager = batchEngine.getBatchQueueManager();
    inputQueueBuffer = new StreamingAggregatorInputQueueBuffer(batchEngine, step);
    outputQueueBuffer = new StreamingAggregatorOutputQueueBuffer(batchEngine, step);

    inputContexts = newProvider();
    outputContexts = newProvider();
  }

  @Override
  public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record) {
    // The consumer count raised here is lowered again in
    // StreamingAggregatorInputQueueBuffer.doFlush once the record has been written to the input
    // queue.
    record.getCompletionCallback().incrementConsumers();
    return BufferUtils.addToBufferInSplitTransaction(jobInstance, inputQueueBuffer, ctx, inputContexts, record);
  }

  @Override
  public void forget(BatchJobInstanceAdapter jobInstance) {
    // Delegates to the input buffer's flushAndForget, so records still held in memory reach the
    // input queue.
    inputQueueBuffer.flushAndForget(jobInstance);
  }

  @Override
  public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
    // Both resolve to the same flush, since forgetting is already its first step.
    flush(jobInstance);
  }

  @Override
  public void flush(BatchJobInstanceAdapter jobInstance) {
    // Set.add returns false when the instance is already being flushed, so a nested or concurrent
    // call returns at once instead of reading the same queue twice.
    if (!flushingInstances.add(jobInstance)) {
      return;
    }

    try {
      // Order matters: in-memory input records must be in the queue before doFlush iterates it, or
      // they would miss this aggregation.
      forget(jobInstance);
      // The multimap is empty because the records come from the queue iterator built in
      // configureChainEvent, not from this map.
      doFlush(jobInstance, ArrayListMultimap.create());
    } finally {
      // Removed in finally so a failing flush does not block every later flush of the instance.
      flushingInstances.remove(jobInstance);
    }
  }

  @Override
  public synchronized long size(BatchJobInstanceAdapter jobInstance) {
    // Records still buffered plus those already flushed into the queue; e.g. 40 buffered and 200
    // flushed gives 240.
    return inputQueueBuffer.size(jobInstance) + inputQueueBuffer.getFlushedRecordCount(jobInstance);
  }

  @Override
  protected CoreEvent configureChainEvent(CoreEvent event, BatchJobInstanceAdapter jobInstance,
                                          Multimap<BatchTransactionContext, Record> records)
      throws MuleException {
    BatchTransactionContext ctx = inputContexts.get(jobInstance);
    Iterator<List<Record>> iterator = queueManager.streamingAggregatorInputQueue(jobInstance, step).iterator(ctx);
    StreamingAggregatorIteratorWrapper wrapper =
        new StreamingAggregatorIteratorWrapper(iterator, outputContexts, ctx, jobInstance, outputQueueBuffer,
                                               batchEngine.getBlockSize(jobInstance));

    // An empty queue leaves nothing to aggregate: the read transaction is committed, the iterator
    // closed, and null returned instead of an event.
    if (!wrapper.hasNext()) {
      wrapper.commit();
      wrapper.close();
      return null;
    } else {
      // The wrapper becomes the payload, so the chain pulls records one at a time instead of
      // receiving a list.
      return CoreEvent.builder(event).message(Message.builder(event.getMessage()).value(wrapper).build()).build();
    }
  }

  private void flushOutputBuffer(BatchJobInstanceAdapter jobInstance) {
    outputQueueBuffer.flushAndForget(jobInstance);
  }

  private void backToSteppingQueue(BatchJobInstanceAdapter jobInstance, Exception e) throws MuleException {
    // Polls the output queue block by block under the output context; any failure rolls back the
    // open transaction and is rethrown.
    BatchQueueDelegate outputQueue = queueManager.streamingAggregatorOutputQueue(jobInstance, step);
    BatchTransactionContext ctx = outputContexts.get(jobInstance);

    try {
      while (outputQueue.size(ctx) > 0) {
        List<Record> records = outputQueue.poll(ctx);
        updateStatisticsAndRoute(ctx, jobInstance, records, e);
        // updateStatisticsAndRoute has just committed, so a new transaction must begin before the
        // next size check and poll.
        ctx.beginTransaction();
      }

      BatchUtils.commit(ctx);
    } catch (Exception thrown) {
      BatchUtils.rollback(ctx);
      throw thrown;
    }
  }

  private void updateStatisticsAndRoute(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance,
                                        List<Record> records, Exception e)
      throws MuleException {
    if (e != null) {
      // A non-null exception means the chain failed, so each record of the block is marked failed
      // before routing.
      markError(jobInstance, records, e);
    }

    batchEngine.updateStatisticsAndRoute(ctx, records);
    records.clear();
    BatchUtils.commit(ctx);
  }

  @Override
  protected BatchProcessingTemplate makeProcessingTemplate(Multimap<BatchTransactionContext, Record> records,
                                                           Processor processor,
                                                           MuleContext muleContext) {
    return new BatchProcessingTemplate(processor, getLocation(), muleContext.getFlowTraceManager(),
                                       muleContext.getStreamCloserService()) {

      private StreamingAggregatorIteratorWrapper streamingIterator;

      @Override
      public CoreEvent process(BatchJobInstanceAdapter jobInstance, CoreEvent event, EventTracer<CoreEvent> eventTracer)
          throws MuleException {
        // The wrapper is kept here because onSuccess and onException get only the response event
        // or exception, which may no longer carry it.
        streamingIterator = (StreamingAggregatorIteratorWrapper) event.getMessage().getPayload().getValue();
        return super.process(jobInstance, event, eventTracer);
      }

      @Override
      protected void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent responseEvent) throws MuleException {
        // Remaining records are drained and routed before the input context is committed.
        route(jobInstance, streamingIterator, null);
        streamingIterator.commit();
      }

      @Override
      protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event) throws MuleException {
        if (LOGGER.isDebugEnabled()) {
          LOGGER
              .debug(String
                  .format("Exception was found processing streaming aggregator on step %s for instance %s of job %s",
                          step.getName(), jobInstance.getId(),
                          jobInstance.getOwnerJobName()));
          LOGGER.debug(DefaultBatchEngine.buildExceptionLogMessage(e));
        }

        // Records are still routed on failure, marked with the exception; only the input context
        // is then rolled back.
        route(jobInstance, streamingIterator, e);
        streamingIterator.rollback();
      }
    };
  }

  private void consumePayload(BatchJobInstanceAdapter jobInstance, StreamingAggregatorIteratorWrapper stream) {
    // Each next call pushes the record returned before it to the output buffer, so draining
    // forwards every record the chain left unread.
    while (stream.hasNext()) {
      stream.next();
    }

    // The last record returned is held only by the wrapper, so it is added here; previous is null
    // if nothing was ever read.
    Record previous = stream.getPrevious();
    if (previous != null) {
      BufferUtils.addToBufferInSplitTransaction(jobInstance, outputQueueBuffer, null, outputContexts, previous);
    }
  }

  private void route(BatchJobInstanceAdapter jobInstance, StreamingAggregatorIteratorWrapper stream, Exception e)
      throws MuleException {
    consumePayload(jobInstance, stream);

    flushOutputBuffer(jobInstance);
    backToSteppingQueue(jobInstance, e);
  }


  private BatchTransactionContextProvider newProvider() {
    return new ManagedBatchTransactionContextProvider(batchEngine, true);
  }
}
