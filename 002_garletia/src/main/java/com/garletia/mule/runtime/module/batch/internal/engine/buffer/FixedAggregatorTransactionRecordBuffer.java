/*
 * Feeds a step's buffered records to an aggregator chain as one list event and settles each record
 * afterwards. It does this through a transaction recorder rather than calling the engine directly.
 * configureChainEvent builds the payload and a "records" variable, optionally preserving media
 * types. The processing template matches partial errors on success, marks every record on
 * exception, and in onFinally passes each transaction context's records to the recorder's
 * tryFlush. size and flushAndForget cover both the buffered records and the records the recorder
 * reports for the job, so callers see one combined buffer.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.commit.ImmutableRecordAwareList;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchProcessingTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.tracer.api.EventTracer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the logic to match the records in {@link AggregatorRecordBuffer} with
 * those within the given {@link Multimap} in order for
 * the later to be able to mark records with the errors occurred on chain processing
 *
 */
public class FixedAggregatorTransactionRecordBuffer extends AggregatorRecordBuffer
{

    private static final Logger LOGGER = LoggerFactory.getLogger(FixedAggregatorTransactionRecordBuffer.class);

    /**
     * Chooses whether payload items stay TypedValues carrying their media type or are unwrapped to
     * plain values.
     */
    private final boolean preserveMimeTypes;
    private final PartialErrorMatcher partialErrorMatcher;
    /**
     * Receives each context's records after a chain run. Its per-job count is added to size, and
     * it is drained in flushAndForget.
     */
    private final BatchContextTransactionRecorder batchContextFlushRecorder;

    /**
     * Creates a new instance
     *
     * @param blockSize the size of the block to flush
     * @param preserveMimeTypes flag to configure whether or not to capture and set the mime type from the record's payload into the chain event.
     */
    public FixedAggregatorTransactionRecordBuffer(int blockSize,
                                                  boolean preserveMimeTypes,
                                                  BatchEngine batchEngine, BatchStepAdapter step, Processor aggregatorChain,
                                                  ComponentLocation componentLocation, NotificationDispatcher notificationDispatcher,
                                                  MuleContext muleContext, EventTracer<CoreEvent> eventTracer)
    {
        // The name embeds the step name; for example, step "load" gives
        // "batch-step-load-fixed-aggregator-transaction-buffer".
        super(String.format("batch-step-%s-fixed-aggregator-transaction-buffer", step.getName()), blockSize, batchEngine, step, aggregatorChain, componentLocation, notificationDispatcher, muleContext, eventTracer);
        // The recorder gets the same engine as this buffer, so its flushes act on the same job
        // instances.
        this.batchContextFlushRecorder = new BatchContextTransactionRecorder(batchEngine);
        this.preserveMimeTypes = preserveMimeTypes;
        partialErrorMatcher = new PartialErrorMatcher(step);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forget(BatchJobInstanceAdapter jobInstance)
    {
        // Pending records are pushed through the chain under the holder lock before the parent
        // removes the job's buffer. Without this, records added but not yet flushed would be
        // dropped.
        synchronized(getHolderLock())
        {
            flush(jobInstance);
            super.forget(jobInstance);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CoreEvent configureChainEvent(CoreEvent event, BatchJobInstanceAdapter jobInstanceAdapter, Multimap<BatchTransactionContext, Record> records)
    {
        // One flattened list in multimap value order. It is shared by the payload and the records
        // variable, so index i refers to the same record in both.
        List<Record> actualRecords = ImmutableList.copyOf(records.values());
        List<Object> payload = new ArrayList<>(actualRecords.size());
        if (preserveMimeTypes)
        {
            boolean allMimeTypesMatch = true;
            boolean firstRecord = true;
            // Stays null for an empty block, so no item media type is declared then.
            MediaType itemsMediaType = null;

            for (Record record : actualRecords)
            {
                TypedValue recordPayload = record.getPayload();
                MediaType recordType = recordPayload.getDataType().getMediaType();

                if (firstRecord)
                {
                    itemsMediaType = recordType;
                    firstRecord = false;
                }
                else if (!matches(itemsMediaType, recordType))
                {
                    // Once any record differs from the first one's type, no common item type is
                    // declared, even though later records may match again.
                    allMimeTypesMatch = false;
                    if (LOGGER.isWarnEnabled())
                    {
                        LOGGER.warn("Aggregator in step {} received records of mixed MediaTypes. " +
                                    "Some DataWeave transformations may not work correctly. Please review the job's design",
                                    step.getName());
                    }
                }

                // Keeps the TypedValue wrapper, so each element still carries its own media type
                // when the list has none.
                payload.add(recordPayload);
            }

            final Message.Builder messageBuilder = Message.builder(event.getMessage());
            final Message.CollectionBuilder collectionBuilder = messageBuilder.collectionValue(new ImmutableRecordAwareList(Collections.unmodifiableList(payload), actualRecords), Object.class);

            DataType variableDataType = null;
            // Requires agreement across all records and a non-null first type. For example, json,
            // json gives a json item type, while json, xml gives none.
            if (allMimeTypesMatch && itemsMediaType != null)
            {
                collectionBuilder.itemMediaType(itemsMediaType);
                variableDataType = DataType.builder().collectionType(List.class).itemMediaType(itemsMediaType).build();
            }

            final CoreEvent.Builder eventBuilder = CoreEvent.builder(event).message(collectionBuilder.build());
            if (variableDataType != null)
            {
                eventBuilder.addVariable("records", actualRecords, variableDataType);
            }
            else
            {
                eventBuilder.addVariable("records", actualRecords);
            }

            return eventBuilder.build();
        }
        else
        {
            // Plain values only; no media type is attached to the list or to the variable in this
            // branch.
            actualRecords.forEach(r -> payload.add(r.getPayload().getValue()));

            final Message.Builder messageBuilder = Message.builder(event.getMessage());
            final Message.CollectionBuilder collectionBuilder = messageBuilder.collectionValue(new ImmutableRecordAwareList(Collections.unmodifiableList(payload), actualRecords), Object.class);
            final CoreEvent.Builder eventBuilder = CoreEvent.builder(event).message(collectionBuilder.build());

            eventBuilder.addVariable("records", actualRecords);

            return eventBuilder.build();
        }
    }

    /**
     * Two nulls count as equal and one null never equals a type; non-null types are compared with
     * MediaType.matches.
     */
    private boolean matches(MediaType m1, MediaType m2)
    {
        if (m1==null && m2==null)
        {
            return true;
        }
        if (m1!=null && m2!=null)
        {
            return m1.matches(m2);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BatchProcessingTemplate makeProcessingTemplate(final Multimap<BatchTransactionContext, Record> contexts, Processor processor, MuleContext muleContext)
    {
        // Each flushed block gets its own template, whose callbacks close over that block's
        // multimap.
        return new BatchProcessingTemplate(processor, getLocation(), muleContext.getFlowTraceManager(), muleContext.getStreamCloserService())
        {
            // Snapshot taken once, so onSuccess and onException mark exactly the records the chain
            // received, in the same order.
            private final List<Record> records = ImmutableList.copyOf(contexts.values());

            /**
             * executes {@link FixedAggregatorTransactionRecordBuffer#matchPartialErrors(BatchJobInstanceAdapter, List, CoreEvent)} method.
             */
            @Override
            protected void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent responseEvent) throws MuleException
            {
                matchPartialErrors(jobInstance, records, responseEvent);
            }

            /**
             * marks the buffered records with the given error
             */
            @Override
            protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event) throws MuleException
            {
                markError(jobInstance, records, e);
            }

            /**
             * Hands the records of each {@link BatchTransactionContext} to the transaction recorder for flushing
             */
            @Override
            protected void onFinally(BatchJobInstanceAdapter jobInstance, CoreEvent originalEvent, CoreEvent resultEvent) throws MuleException
            {
                // Records are grouped per transaction context by asMap and handed to tryFlush one
                // context at a time. For example, contexts A:[r1, r2] and B:[r3] give two calls,
                // before the parent's onFinally.
                for (Map.Entry<BatchTransactionContext, Collection<Record>> entry : contexts.asMap().entrySet())
                {
                    batchContextFlushRecorder.tryFlush(entry.getKey(), ImmutableList.copyOf(entry.getValue()));
                }
                super.onFinally(jobInstance, originalEvent, resultEvent);
            }
        };
    }

    /**
     * Matches the partial errors of {@code stepResult} against the {@code records} and dispatches
     * the aggregator end notification. If that fails, the records are marked with the error.
     *
     * @param jobInstance   the job instance associated to the records
     * @param records       the processed records
     * @param stepResult    the result of executing a step chain
     */
    private void matchPartialErrors(BatchJobInstanceAdapter jobInstance, List<Record> records, CoreEvent stepResult)
    {
        try
        {
            // A failure in matching or in dispatching the notification is caught below, and every
            // record in the block is then marked with it.
            partialErrorMatcher.match(records, stepResult);

            notificationDispatcher.dispatch(new BatchNotification(jobInstance, step, BatchNotification.STEP_AGGREGATOR_END));
        }
        catch(Exception e)
        {
            markError(jobInstance, records, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size(BatchJobInstanceAdapter jobInstanceAdapter)
    {
        // Counts records still buffered plus those the recorder reports for the job; for example,
        // 3 buffered and 5 in the recorder gives 8. The recorder's count is narrowed with intValue
        // before being widened back to long.
        return super.size(jobInstanceAdapter) + batchContextFlushRecorder.size(jobInstanceAdapter).intValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flushAndForget(BatchJobInstanceAdapter jobInstance)
    {
        // Order matters: the buffer is flushed and forgotten first, and the recorder is then
        // drained for the same job.
        super.flushAndForget(jobInstance);
        try
        {
            batchContextFlushRecorder.flushAndForget(jobInstance);
        } catch (MuleException e) {
            // flushAndForget here declares no checked exception, so the MuleException is rethrown
            // unchecked with its cause kept.
            throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Exception raised on flushing block records"), e);
        }
    }
}
