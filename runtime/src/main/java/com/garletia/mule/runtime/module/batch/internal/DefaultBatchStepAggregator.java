/*
 * Collects a step's records into blocks and runs the aggregator's processor chain over them, with
 * the actual buffering done by one of three buffer types picked in initialise. add, size, flush
 * and releaseResources all delegate to that buffer. Setters must run before initialise, because
 * the step, the batch engine, size and streaming decide which buffer is built and whether
 * configuration is rejected. The error reporter may arrive before or after initialise, and it
 * reaches the buffer either way. flush runs under the engine's lock for the job instance.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static java.util.Collections.singletonList;
import static org.mule.runtime.api.config.MuleRuntimeFeature.BATCH_FIXED_AGGREGATOR_TRANSACTION_RECORD_BUFFER;
import static org.mule.runtime.core.privileged.processor.MessageProcessors.getProcessingStrategy;
import static org.mule.runtime.core.privileged.processor.MessageProcessors.newChain;

import com.garletia.mule.runtime.module.batch.BatchStepAggregator;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.AggregatorRecordBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.FixedAggregatorRecordBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.FixedAggregatorTransactionRecordBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.StreamingAggregatorBuffer;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;
import com.garletia.mule.runtime.module.batch.reporting.StepExceptionReporter;

import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.config.MuleRuntimeFeature;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.processor.AbstractMessageProcessorOwner;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.profiling.InternalProfilingService;
import org.mule.runtime.core.privileged.processor.chain.MessageProcessorChain;
import org.mule.runtime.tracer.api.component.ComponentTracerFactory;

public class DefaultBatchStepAggregator extends AbstractMessageProcessorOwner implements BatchStepAggregator
{

    /**
     * Span name given to the tracer factory for the processor chain built in initialise.
     */
    public static final String BATCH_AGGREGATOR_SPAN_NAME = "batch-aggregator";

    /**
     * Null means unset. A fixed-size buffer needs a value greater than one, and streaming forbids
     * any value at all.
     */
    private Integer size = null;
    private boolean streaming = false;
    private boolean preserveMimeTypes = false;
    private BatchStepAdapter step;
    private MessageProcessorChain messageProcessorChain;
    private BatchEngine batchEngine;
    /**
     * Stays null until initialise builds it, so every method that delegates to it requires
     * initialise to have run.
     */
    private AggregatorRecordBuffer buffer;
    private StepErrorReporter errorReporter;

    @Inject
    private FeatureFlaggingService featureFlaggingService;

    @Inject
    private NotificationDispatcher notificationDispatcher;

    @Inject
    private ComponentTracerFactory componentTracerFactory;

    private List<Processor> messageProcessors;

    @Inject
    private InternalProfilingService internalProfilingService;

    @Override
    public void initialise() throws InitialisationException
    {
        // Built first because getOwnedMessageProcessors returns this chain to the superclass;
        // before this line it is null.
        messageProcessorChain = newChain(getProcessingStrategy(locator, this), messageProcessors,
                                         getLocation().getLocation(),
                                         componentTracerFactory.fromComponent(this, BATCH_AGGREGATOR_SPAN_NAME, ""));

        super.initialise();
        if (step == null)
        {
            throw new IllegalArgumentException("step cannot be null");
        }
        // Read once and passed to whichever buffer is built below.
        boolean exceptionsDisabled =
            featureFlaggingService.isEnabled(MuleRuntimeFeature.DISABLE_EXCEPTIONS_IN_BATCH_RECORDS);
        messageProcessorChain.setMuleContext(muleContext);
        if (streaming)
        {
            // Streaming and a fixed size are mutually exclusive. The message names the step, which
            // is why step was checked for null first.
            if (size != null)
            {
                throw new IllegalArgumentException(
                                                   String.format("Aggregator for step %s is in invalid state: Cannot set size if streaming is 'true'",
                                                                 step.getName()));
            }
            buffer = new StreamingAggregatorBuffer(batchEngine, step, messageProcessorChain, notificationDispatcher, muleContext,
                                                   internalProfilingService.getCoreEventTracer(), exceptionsDisabled);
        }
        else
        {
            // Null or one are rejected, as is any value of zero or less; two is the smallest size
            // accepted. For example, size 1 fails with the hint to use a regular step.
            if (size == null || size <= 1)
            {
                throw new IllegalArgumentException(
                                                   "Step aggregator size needs to be greater than one when streaming is off. If you want to process in batches of one use a regular step instead");
            }
            // The feature flag chooses between the transaction-aware fixed buffer and the plain
            // one. Both take the same arguments in the same order.
            if (featureFlaggingService.isEnabled(BATCH_FIXED_AGGREGATOR_TRANSACTION_RECORD_BUFFER))
            {
                buffer = new FixedAggregatorTransactionRecordBuffer(size, preserveMimeTypes, batchEngine, step, messageProcessorChain,
                                                                    getLocation(), notificationDispatcher,
                                                                    muleContext, internalProfilingService.getCoreEventTracer(),
                                                                    exceptionsDisabled);
            }
            else
            {
                buffer = new FixedAggregatorRecordBuffer(size, preserveMimeTypes, batchEngine, step, messageProcessorChain,
                        getLocation(), notificationDispatcher, muleContext,
                        internalProfilingService.getCoreEventTracer(), exceptionsDisabled);
            }
        }
        // Forwards a reporter set before initialise. It is null if none was set yet, and a later
        // setErrorReporter call still reaches the buffer.
        buffer.setErrorReporter(errorReporter);
    }

    @Override
    public void flush(BatchJobInstanceAdapter jobInstance)
    {
        // The lock comes from the engine for this job instance, so a flush is serialised with
        // other code holding that same lock.
        Lock lock = batchEngine.getLock(jobInstance);
        lock.lock();
        try
        {
            buffer.flushAndForget(jobInstance);
        }
        finally
        {
            // Unlocking in finally releases the lock even when flushAndForget throws.
            lock.unlock();
        }
    }

    @Override
    public void releaseResources(BatchJobInstanceAdapter jobInstance)
    {
        // Unlike flush, this delegates without taking the job instance lock.
        buffer.forget(jobInstance);
    }


    @Override
    public int add(Record record, BatchTransactionContext ctx)
    {
        // The job instance is taken from the transaction context. The returned count is whatever
        // the buffer reports.
        return buffer.add(ctx.getJobInstance(), ctx, record);
    }

    @Override
    public long size(BatchJobInstanceAdapter jobInstance)
    {
        return buffer.size(jobInstance);
    }

    @Override
    protected List<Processor> getOwnedMessageProcessors()
    {
        // Exposes only the built chain, not the raw processor list, as the processors this
        // component owns.
        return singletonList(messageProcessorChain);
    }

    public void setMessageProcessors(List<Processor> messageProcessors)
    {
        this.messageProcessors = messageProcessors;
    }

    public void setSize(Integer size)
    {
        this.size = size;
    }

    @Override
    public boolean isStreaming()
    {
        return streaming;
    }

    public void setStreaming(boolean streaming)
    {
        this.streaming = streaming;
    }

    public void setPreserveMimeTypes(boolean preserveMimeTypes)
    {
        this.preserveMimeTypes = preserveMimeTypes;
    }

    @Override
    public Integer getSize()
    {
        return size;
    }

    @Override
    public void setExceptionReporter(StepExceptionReporter exceptionReporter)
    {
    }

    public void setStep(BatchStepAdapter step)
    {
        this.step = step;
    }

    public void setBatchEngine(BatchEngine batchEngine)
    {
        this.batchEngine = batchEngine;
    }

    @Override
    public void setErrorReporter(StepErrorReporter errorReporter)
    {
        this.errorReporter = errorReporter;
        // The reporter can arrive after initialise has built the buffer, so it is pushed through
        // immediately in that case.
        if (buffer != null)
        {
            buffer.setErrorReporter(errorReporter);
        }
    }

    public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher)
    {
        this.notificationDispatcher = notificationDispatcher;
    }

}
