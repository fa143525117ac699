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
 * Buffer that wraps the queued input records in an iterator that gets passed to the chain as the event's payload. The
 * records are added in a transaction separate from the one in which they are later processed, so the transactions of
 * {@link #add(BatchJobInstanceAdapter, BatchTransactionContext, Record)} and {@link #flushAndForget(BatchJobInstanceAdapter)}
 * are not shared.
 * <p>
 * One flush will result into a single chain execution. The results will be routed appropriately.
 */
public class StreamingAggregatorBuffer extends AggregatorRecordBuffer
{

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamingAggregatorBuffer.class);

    /**
     * Buffer holding input elements
     */
    private final StreamingAggregatorInputQueueBuffer inputQueueBuffer;

    /**
     * Buffer holding output elements
     */
    private final RecordBuffer outputQueueBuffer;

    /**
     * Queue manager dao
     */
    private final BatchQueueManager queueManager;

    /**
     * Set of job instances currently being flushed by this buffer
     */
    private final Set<BatchJobInstanceAdapter> flushingInstances = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final BatchTransactionContextProvider inputContexts;
    private final BatchTransactionContextProvider outputContexts;

    /**
     * Creates a new instance
     *
     * @param batchEngine            the engine that owns this buffer
     * @param step                   the step that owns this buffer
     */
    public StreamingAggregatorBuffer(BatchEngine batchEngine,
                                     BatchStepAdapter step,
                                     Processor chain,
                                     NotificationDispatcher notificationDispatcher,
                                     MuleContext muleContext,
                                     EventTracer<CoreEvent> coreEventTracer,
                                     boolean exceptionsDisabled)
    {
        // The block size passed to the parent is 0; records are streamed from the input queue
        // rather than held in a fixed-size in-memory block.
        super(String.format("batch-step-%s-streaming-aggregator-buffer", step.getName()), 0,
              batchEngine,
              step,
              chain,
              step.getLocation(),
              notificationDispatcher,
              muleContext, coreEventTracer, exceptionsDisabled);
        this.queueManager = batchEngine.getBatchQueueManager();
        this.inputQueueBuffer = new StreamingAggregatorInputQueueBuffer(batchEngine, step, exceptionsDisabled);
        this.outputQueueBuffer = new StreamingAggregatorOutputQueueBuffer(batchEngine, step, exceptionsDisabled);
        this.inputContexts = newProvider();
        this.outputContexts = newProvider();
    }

    /**
     * Adds the record to the input queue for processing
     * <p>
     * {@inheritDoc}
     */
    @Override
    public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record)
    {
        // Each added record gains a consumer here; the matching decrement happens when the input
        // queue buffer flushes it, so the record cannot be reported complete while it is still
        // queued for the aggregator.
        record.getCompletionCallback().incrementConsumers();
        // The add runs in its own transaction from inputContexts, separate from the caller's ctx,
        // so a later rollback of the aggregator chain does not undo the enqueue.
        return BufferUtils.addToBufferInSplitTransaction(jobInstance, inputQueueBuffer, ctx, inputContexts, record);
    }

    @Override
    public void forget(BatchJobInstanceAdapter jobInstance)
    {
        // Pushes any records still held in memory into the persistent input queue before the chain
        // reads that queue.
        inputQueueBuffer.flushAndForget(jobInstance);
    }

    @Override
    public void flushAndForget(BatchJobInstanceAdapter jobInstance)
    {
        flush(jobInstance);
    }

    /**
     * Flushes all the messages in the {@link #inputQueueBuffer}. If another thread is already flushing the same job
     * instance, this call returns without doing anything.
     * <p>
     * It will flush all the messages as a single {@link CoreEvent} into the chain to be processed in a different tx.
     * The results will be routed to the appropriate destination. If the processing results into an exception then all
     * the messages in the {@link CoreEvent} will be marked as failures.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void flush(BatchJobInstanceAdapter jobInstance)
    {
        // The concurrent set acts as a per-instance guard: a second concurrent flush of the same
        // instance returns at once instead of streaming the same input queue twice.
        if (!flushingInstances.add(jobInstance))
        {
            // another thread is already flushing this instance
            return;
        }
        try
        {
            // Must run before doFlush, otherwise records still in the in-memory input buffer would
            // be missing from the iterator handed to the chain.
            forget(jobInstance);
            doFlush(jobInstance, new MultiMap<>());
        }
        finally
        {
            // Released in finally so a failing flush does not leave the instance permanently
            // marked as flushing, which would make every later flush a no-op.
            flushingInstances.remove(jobInstance);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized long size(BatchJobInstanceAdapter jobInstance)
    {
        // Counts both records still queued and those already flushed, so the reported size does
        // not drop when the in-memory buffer is emptied into the queue.
        return inputQueueBuffer.size(jobInstance) + inputQueueBuffer.getFlushedRecordCount(jobInstance);
    }

    /**
     * Creates a {@link StreamingAggregatorIteratorWrapper} wrapping the iterator from the queue manager and
     * configures the {@link CoreEvent} with it as payload.
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected CoreEvent configureChainEvent(CoreEvent event,
                                            BatchJobInstanceAdapter jobInstance,
                                            MultiMap<BatchTransactionContext, Record> records)
            throws MuleException
    {

        // The input transaction stays open for the whole chain execution; it is committed or
        // rolled back only once the chain finishes.
        BatchTransactionContext ctx = inputContexts.get(jobInstance);
        Iterator<List<Record>> iterator = queueManager.streamingAggregatorInputQueue(jobInstance, step)
                .iterator(ctx);

        StreamingAggregatorIteratorWrapper wrapper =
                new StreamingAggregatorIteratorWrapper(iterator, outputContexts, ctx, jobInstance, outputQueueBuffer,
                                                       batchEngine.getBlockSize(jobInstance));

        // With nothing queued, the open input transaction is still committed and the iterator
        // closed, and null tells the caller there is no event to run.
        if (!wrapper.hasNext())
        {
            wrapper.commit();
            wrapper.close();
            return null;
        }

        return CoreEvent.builder(event)
                .message(Message.builder(event.getMessage())
                                .value(wrapper)
                                .build())
                .build();
    }

    /**
     * Flushes all the records held in the {@link #outputQueueBuffer} into the output queue
     */
    private void flushOutputBuffer(BatchJobInstanceAdapter jobInstance)
    {
        outputQueueBuffer.flushAndForget(jobInstance);
    }

    /**
     * Drains the streaming aggregator output queue, updating the statistics and routing the records. If a processing
     * error is given, the records are marked as failed first.
     *
     * @param jobInstance     the job instance being processed
     * @param processingError the {@link Exception} received, or null.
     */
    private void backToSteppingQueue(BatchJobInstanceAdapter jobInstance, Exception processingError) throws MuleException
    {
        // Each polled block is routed and committed on its own, and a new transaction begins
        // before the next poll so every block sits in a fresh transaction.
        BatchQueueDelegate outputQueue = queueManager.streamingAggregatorOutputQueue(jobInstance, step);

        BatchTransactionContext ctx = outputContexts.get(jobInstance);
        try
        {
            while (outputQueue.size(ctx) > 0)
            {
                List<Record> records = outputQueue.poll(ctx);
                updateStatisticsAndRoute(ctx, jobInstance, records, processingError);
                ctx.beginTransaction();
            }
            BatchUtils.commit(ctx);
        }
        catch (Exception e)
        {
            // Any failure rolls back only the current, uncommitted block; blocks already routed
            // stay committed.
            BatchUtils.rollback(ctx);
            throw e;
        }
    }

    private void updateStatisticsAndRoute(BatchTransactionContext ctx,
                                          BatchJobInstanceAdapter jobInstance,
                                          List<Record> records,
                                          Exception aggregatorException)
            throws MuleException
    {
        if (aggregatorException != null)
        {
            // A chain failure marks every drained record as failed before routing, since the
            // aggregator processed them as one unit.
            markError(jobInstance, records, aggregatorException);
        }

        batchEngine.updateStatisticsAndRoute(ctx, records);
        // The list is cleared after routing so the same records are not routed again through this
        // reference.
        records.clear();

        BatchUtils.commit(ctx);
    }

    /**
     * Creates a new {@link BatchProcessingTemplate} which will route errors and success instead of marking the whole
     * set of records as success / failure
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected BatchProcessingTemplate makeProcessingTemplate(MultiMap<BatchTransactionContext, Record> records,
                                                             Processor processor,
                                                             MuleContext muleContext)
    {
        return new BatchProcessingTemplate(processor, getLocation(), muleContext.getFlowTraceManager(),
                                           muleContext.getStreamCloserService())
        {

            /**
             * Reference to the {@link StreamingAggregatorIteratorWrapper} used when processing the chain.
             * It is set during the {@link #process(BatchJobInstanceAdapter, CoreEvent, EventTracer)} phase
             */
            private StreamingAggregatorIteratorWrapper streamingIterator;

            /**
             * {@inheritDoc}
             */
            @Override
            public CoreEvent process(BatchJobInstanceAdapter jobInstance, CoreEvent event,
                                     EventTracer<CoreEvent> coreEventTracer)
                    throws MuleException
            {
                // The payload is the wrapper built in configureChainEvent; it is kept so onSuccess
                // and onException can drain and commit or roll back the same iterator.
                streamingIterator = (StreamingAggregatorIteratorWrapper) event.getMessage().getPayload().getValue();
                return super.process(jobInstance, event, coreEventTracer);
            }

            /**
             * Routes the remaining records and commits the input transaction.
             * <p>
             * {@inheritDoc}
             */
            @Override
            protected void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent responseEvent)
                    throws MuleException
            {
                // Records the chain did not consume are drained and routed before the input
                // transaction is committed, so none are lost when the chain reads only part of the
                // stream.
                route(jobInstance, streamingIterator, null);
                streamingIterator.commit();
            }

            /**
             * Routes the remaining records as failed and rolls back the input transaction.
             * <p>
             * {@inheritDoc}
             */
            @Override
            protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event)
                    throws MuleException
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug(String.format("Exception was found processing streaming aggregator on step %s for instance %s of job %s",
                                               step.getName(), jobInstance.getId(), jobInstance.getOwnerJobName()));
                    LOGGER.debug(DefaultBatchEngine.buildExceptionLogMessage(e));
                }

                // Remaining records are routed with the exception so they are marked failed; the
                // input transaction is then rolled back.
                route(jobInstance, streamingIterator, e);
                streamingIterator.rollback();
            }
        };
    }

    /**
     * Consumes all the elements in the iterator
     */
    private void consumePayload(BatchJobInstanceAdapter jobInstance, StreamingAggregatorIteratorWrapper stream)
    {
        // Draining through next() moves every consumed record except the last into the output
        // buffer.
        while (stream.hasNext())
        {
            stream.next();
        }
        Record previous = stream.getPrevious();
        if (previous != null)
        {
            // The wrapper holds back the last returned record, so it is added here; with no
            // previous record nothing is added.
            BufferUtils.addToBufferInSplitTransaction(jobInstance, outputQueueBuffer, null, outputContexts, previous);
        }
    }

    /**
     * Consumes the remaining elements in the stream and routes the elements in the output queue.
     */
    private void route(BatchJobInstanceAdapter jobInstance, StreamingAggregatorIteratorWrapper stream, Exception e)
            throws MuleException
    {
        // Order matters: drain input, push buffered output to the output queue, then route from
        // that queue.
        consumePayload(jobInstance, stream);
        flushOutputBuffer(jobInstance);
        backToSteppingQueue(jobInstance, e);
    }

    /**
     * Creates a provider of managed transaction contexts for this buffer.
     */
    private BatchTransactionContextProvider newProvider()
    {
        // Each provider gives its own managed contexts, so input and output transactions stay
        // independent.
        return new ManagedBatchTransactionContextProvider(batchEngine, true);
    }

}
