/*
 * Collects records from a batch step into a per-job-instance buffer and runs them through the
 * aggregator's own processor chain. initialise validates the configuration and picks the buffer. A
 * streaming buffer is used when streaming is on, and size must then stay unset. Otherwise a
 * fixed-size buffer is used, with a feature flag choosing its transactional variant. The remaining
 * operations delegate to that buffer, and only flush holds the engine's per-instance lock. The
 * owning step sets the step, engine and exception reporter before calling initialise.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static java.lang.String.format;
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
import com.garletia.mule.runtime.module.batch.reporting.StepExceptionReporter;

import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.processor.AbstractMessageProcessorOwner;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.profiling.InternalProfilingService;
import org.mule.runtime.core.privileged.processor.chain.MessageProcessorChain;
import org.mule.runtime.tracer.api.component.ComponentTracerFactory;

/**
 * Aggregates records and sends them downstream when completed.
 */
public class DefaultBatchStepAggregator extends AbstractMessageProcessorOwner
    implements BatchStepAggregator {

  public static final String BATCH_AGGREGATOR_SPAN_NAME = "batch-aggregator";

  /**
   * Null means unset. It must stay null when streaming and be greater than one otherwise.
   */
  private Integer size = null;
  private boolean streaming = false;
  private boolean preserveMimeTypes = false;
  private BatchStepAdapter step;
  private MessageProcessorChain messageProcessorChain;
  private BatchEngine batchEngine;
  private AggregatorRecordBuffer buffer;
  private StepExceptionReporter exceptionReporter;

  @Inject
  private FeatureFlaggingService featureFlaggingService;

  @Inject
  private NotificationDispatcher notificationDispatcher;

  @Inject
  private ComponentTracerFactory componentTracerFactory;

  // aggregator message processors
  private List<Processor> messageProcessors;

  @Inject
  private InternalProfilingService internalProfilingService;

  @Override
  public void initialise() throws InitialisationException {
    // Built before super.initialise so the owner lifecycle initialises the chain through
    // getOwnedMessageProcessors.
    messageProcessorChain = newChain(getProcessingStrategy(locator, this), messageProcessors, getLocation().getLocation(),
                                     componentTracerFactory.fromComponent(this, BATCH_AGGREGATOR_SPAN_NAME, ""));
    super.initialise();

    // Checked after the chain and superclass are initialised, but before the step's name is used
    // in messages below.
    if (step == null) {
      throw new IllegalArgumentException("step cannot be null");
    }

    messageProcessorChain.setMuleContext(muleContext);

    if (streaming) {
      if (size != null) {
        throw new IllegalArgumentException(format("Aggregator for step %s is in invalid state: Cannot set size if streaming is 'true'",
                                                 step.getName()));
      }

      buffer = new StreamingAggregatorBuffer(batchEngine, step, messageProcessorChain, notificationDispatcher, muleContext,
                                             internalProfilingService.getCoreEventTracer());
    } else {
      // Example: size 1 or an unset size is rejected, while size 2 creates a fixed buffer.
      if ((size == null || size <= 1)) {
        throw new IllegalArgumentException("Step aggregator size needs to be greater than one when streaming is off. "
            + "If you want to process in batches of one use a regular step instead");
      }

      // The feature flag only decides which fixed buffer class is built. Both classes take the
      // same arguments.
      if (featureFlaggingService.isEnabled(BATCH_FIXED_AGGREGATOR_TRANSACTION_RECORD_BUFFER)) {
        buffer = new FixedAggregatorTransactionRecordBuffer(size, preserveMimeTypes, batchEngine, step, messageProcessorChain,
                                                            getLocation(), notificationDispatcher, muleContext,
                                                            internalProfilingService.getCoreEventTracer());
      } else {
        buffer = new FixedAggregatorRecordBuffer(size, preserveMimeTypes, batchEngine, step, messageProcessorChain,
                                                 getLocation(), notificationDispatcher, muleContext,
                                                 internalProfilingService.getCoreEventTracer());
      }
    }
    // The buffer needs the reporter set earlier by the step. The setter below also forwards later
    // changes once the buffer exists.
    buffer.setExceptionReporter(exceptionReporter);
  }

  @Override
  public void flush(BatchJobInstanceAdapter jobInstance) {
    // Holds the engine's lock for this instance, so a flush does not run alongside other code
    // holding the same lock.
    Lock lock = batchEngine.getLock(jobInstance);
    lock.lock();
    try {
      buffer.flushAndForget(jobInstance);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void releaseResources(BatchJobInstanceAdapter jobInstance) {
    // Delegates to buffer.forget without taking the engine lock, unlike flush.
    buffer.forget(jobInstance);
  }

  @Override
  public int add(Record record, BatchTransactionContext ctx) {
    // The step ignores the returned int and treats a successful call as the buffer taking the
    // record.
    return buffer.add(ctx.getJobInstance(), ctx, record);
  }

  @Override
  public long size(BatchJobInstanceAdapter jobInstance) {
    // DefaultBatchStep adds this buffered count to the received records when deciding whether the
    // step is complete.
    return buffer.size(jobInstance);
  }

  @Override
  protected List<Processor> getOwnedMessageProcessors() {
    return singletonList(messageProcessorChain);
  }

  public void setMessageProcessors(List<Processor> messageProcessors) {
    this.messageProcessors = messageProcessors;
  }

  public void setSize(Integer size) {
    this.size = size;
  }

  @Override
  public boolean isStreaming() {
    return streaming;
  }

  public void setStreaming(boolean streaming) {
    this.streaming = streaming;
  }

  public void setPreserveMimeTypes(boolean preserveMimeTypes) {
    this.preserveMimeTypes = preserveMimeTypes;
  }

  @Override
  public Integer getSize() {
    return size;
  }

  public void setStep(BatchStepAdapter step) {
    this.step = step;
  }

  public void setBatchEngine(BatchEngine batchEngine) {
    this.batchEngine = batchEngine;
  }

  @Override
  public void setExceptionReporter(StepExceptionReporter exceptionReporter) {
    this.exceptionReporter = exceptionReporter;
    // Forwards to an existing buffer, so a reporter changed after initialise still reaches it.
    if (buffer != null) {
      buffer.setExceptionReporter(exceptionReporter);
    }
  }

  public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher) {
    this.notificationDispatcher = notificationDispatcher;
  }
}
