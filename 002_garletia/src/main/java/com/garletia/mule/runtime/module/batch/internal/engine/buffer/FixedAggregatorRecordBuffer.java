/*
 * Gathers a step's buffered records into one event for an aggregator chain and handles the outcome
 * of running that chain. configureChainEvent flattens the records, which are grouped per
 * BatchTransactionContext, into a list payload and a "records" variable, and can keep each
 * record's media type. makeProcessingTemplate wraps the chain run. On success, partial errors are
 * matched against that same record list. On exception, every record in the block is marked with
 * the error. In onFinally, each transaction context's records are handed to the batch engine.
 * forget flushes pending records before the job's state is dropped.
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
public class FixedAggregatorRecordBuffer extends AggregatorRecordBuffer
{

    private static final Logger LOGGER = LoggerFactory.getLogger(FixedAggregatorRecordBuffer.class);

    /**
     * When true, the payload holds each record's TypedValue, and a shared item media type is
     * declared if all records agree. When false, only raw payload values are passed.
     */
    private final boolean preserveMimeTypes;
    /**
     * Built once from the step and reused for every block this buffer flushes.
     */
    private final PartialErrorMatcher partialErrorMatcher;

    /**
     * Creates a new instance
     *
     * @param blockSize the size of the block to flush
     * @param preserveMimeTypes flag to configure whether or not to capture and set the mime type from the record's payload into the chain event.
     */
    public FixedAggregatorRecordBuffer(int blockSize,
                                       boolean preserveMimeTypes,
                                       BatchEngine batchEngine, BatchStepAdapter step, Processor aggregatorChain,
                                       ComponentLocation componentLocation, NotificationDispatcher notificationDispatcher,
                                       MuleContext muleContext, EventTracer<CoreEvent> eventTracer)
    {
        // The buffer name embeds the step name; for example, step "load" gives
        // "batch-step-load-fixed-aggregator-buffer".
        super(String.format("batch-step-%s-fixed-aggregator-buffer", step.getName()), blockSize, batchEngine, step, aggregatorChain, componentLocation, notificationDispatcher, muleContext, eventTracer);
        this.preserveMimeTypes = preserveMimeTypes;
        this.partialErrorMatcher = new PartialErrorMatcher(step);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forget(BatchJobInstanceAdapter jobInstance)
    {
        // Flush and removal share the holder lock, so records still buffered for the job are sent
        // through the chain before super.forget drops the job's state, instead of being lost with
        // it.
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
        // Flattens the multimap in its value order. The same list backs both the payload and the
        // records variable, so positions in the two line up.
        List<Record> actualRecords = ImmutableList.copyOf(records.values());
        List<Object> payload = new ArrayList<>(actualRecords.size());
        if (preserveMimeTypes)
        {
            // itemsMediaType comes from the first record only. Every later record is compared with
            // it, not with the record just before it.
            boolean allMimeTypesMatch = true;
            boolean firstRecord = true;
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
                    // A warning is logged for each differing record; for example, types json,
                    // json, xml, csv give two warnings.
                    allMimeTypesMatch = false;
                    if (LOGGER.isWarnEnabled())
                    {
                        LOGGER.warn("Aggregator in step {} received records of mixed MediaTypes. " +
                                    "Some DataWeave transformations may not work correctly. Please review the job's design",
                                    step.getName());
                    }
                }

                // The TypedValue is added rather than its value, so each item keeps its own media
                // type even when the list declares none.
                payload.add(recordPayload);
            }

            final Message.Builder messageBuilder = Message.builder(event.getMessage());
            // The read-only payload list is paired with the records through
            // ImmutableRecordAwareList.
            final Message.CollectionBuilder collectionBuilder = messageBuilder.collectionValue(new ImmutableRecordAwareList(Collections.unmodifiableList(payload), actualRecords), Object.class);

            DataType variableDataType = null;
            // The item type is declared only if every record matched and the first one had a type.
            // An empty block, or records without media types, leave it undeclared.
            if (allMimeTypesMatch && itemsMediaType != null)
            {
                collectionBuilder.itemMediaType(itemsMediaType);
                variableDataType = DataType.builder().collectionType(List.class).itemMediaType(itemsMediaType).build();
            }

            final CoreEvent.Builder eventBuilder = CoreEvent.builder(event).message(collectionBuilder.build());
            if (variableDataType != null)
            {
                // When a common type was found, the records variable declares the same item media
                // type as the payload.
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
            // Without type preservation the payload holds plain values, and the per-record media
            // types are not carried into the chain.
            actualRecords.forEach(r -> payload.add(r.getPayload().getValue()));

            final Message.Builder messageBuilder = Message.builder(event.getMessage());
            final Message.CollectionBuilder collectionBuilder = messageBuilder.collectionValue(new ImmutableRecordAwareList(Collections.unmodifiableList(payload), actualRecords), Object.class);
            final CoreEvent.Builder eventBuilder = CoreEvent.builder(event).message(collectionBuilder.build());

            eventBuilder.addVariable("records", actualRecords);

            return eventBuilder.build();
        }
    }

    /**
     * Null-aware media type comparison: two nulls match, a single null never matches, and
     * otherwise MediaType.matches decides.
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
        // Anonymous template bound to this one block of records; its callbacks act only on the
        // contexts passed in.
        return new BatchProcessingTemplate(processor, getLocation(), muleContext.getFlowTraceManager(), muleContext.getStreamCloserService())
        {
            // Copied once, so onSuccess and onException work on the same record order that
            // configureChainEvent used for the payload.
            private final List<Record> records = ImmutableList.copyOf(contexts.values());

            /**
             * executes {@link FixedAggregatorRecordBuffer#matchPartialErrors(BatchJobInstanceAdapter, List, CoreEvent)} method.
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
             * Updates the {@link BatchTransactionContext} related to the records using {@link BatchEngine#updateStatisticsAndRoute(BatchTransactionContext, List)}
             */
            @Override
            protected void onFinally(BatchJobInstanceAdapter jobInstance, CoreEvent originalEvent, CoreEvent resultEvent) throws MuleException
            {
                // asMap groups records by transaction context. For example, r1 and r2 in context A
                // and r3 in context B produce two calls: (A, [r1, r2]) and (B, [r3]). Routing
                // happens before the parent's onFinally runs.
                for (Map.Entry<BatchTransactionContext, Collection<Record>> entry : contexts.asMap().entrySet())
                {
                    BatchTransactionContext ctx = entry.getKey();

                    batchEngine.updateStatisticsAndRoute(ctx, ImmutableList.copyOf(entry.getValue()));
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
            // If matching throws, the end notification below is skipped and the whole block is
            // marked with that exception instead.
            partialErrorMatcher.match(records, stepResult);

            notificationDispatcher.dispatch(new BatchNotification(jobInstance, step, BatchNotification.STEP_AGGREGATOR_END));
        }
        catch(Exception e)
        {
            markError(jobInstance, records, e);
        }
    }
}
