/*
 * Flushes a group of buffered records through an aggregator chain as one event, and brackets the
 * run with step-aggregator notifications and a completion future. doFlush builds the event through
 * the batch engine and links it to the step's trace span. It then lets a subclass shape the event
 * with configureChainEvent and hands it to the subclass-built processing template together with
 * the chain. Whatever the outcome, each flushed record's consumer count is decremented and the
 * future is completed. markError lets subclasses mark a group of records as failed for this step.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.google.common.collect.Multimap;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchProcessingTemplate;
import com.garletia.mule.runtime.module.batch.reporting.StepExceptionReporter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.tracer.api.EventTracer;
import org.mule.runtime.tracer.api.context.getter.MapDistributedTraceContextGetter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AggregatorRecordBuffer extends InMemoryRecordBuffer {

  private static final Logger LOGGER = LoggerFactory.getLogger(AggregatorRecordBuffer.class);

  /**
   * Used only by doFlush, which passes it to makeProcessingTemplate.
   */
  private final Processor chain;
  private final ComponentLocation location;
  protected final MuleContext muleContext;
  protected final BatchEngine batchEngine;
  protected final BatchStepAdapter step;
  /**
   * The constructor does not set this field, so setExceptionReporter must be called before
   * markError runs, because markError reports through it.
   */
  protected StepExceptionReporter exceptionReporter;
  protected final NotificationDispatcher notificationDispatcher;
  protected final EventTracer<CoreEvent> coreEventTracer;

  public AggregatorRecordBuffer(String name,
                                int size,
                                BatchEngine batchEngine,
                                BatchStepAdapter step,
                                Processor chain,
                                ComponentLocation location,
                                NotificationDispatcher notificationDispatcher,
                                MuleContext muleContext,
                                EventTracer<CoreEvent> coreEventTracer) {
    super(name, size);

    this.chain = chain;
    this.location = location;
    this.notificationDispatcher = notificationDispatcher;
    this.muleContext = muleContext;
    this.batchEngine = batchEngine;
    this.step = step;
    this.coreEventTracer = coreEventTracer;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doFlush(BatchJobInstanceAdapter jobInstance,
                         Multimap<BatchTransactionContext, com.garletia.mule.runtime.module.batch.api.record.Record> records) {
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, step, BatchNotification.STEP_AGGREGATOR_START));
    // The future is bound to the event built next and completed only in the finally block, so it
    // resolves once per flush whether processing succeeds, fails or is skipped.
    CompletableFuture<Void> completion = new CompletableFuture<>();
    CoreEvent event = batchEngine.createEventBuilder(null, jobInstance, completion).build();
    // The event context receives the distributed trace context read from the step's serialized
    // span map, so the aggregator's work is traced under the batch step.
    coreEventTracer.injectDistributedTraceContext(event.getContext(), new MapDistributedTraceContextGetter(
                                                                                                           resolveAggregatorParentSpan()));
    try {
      event = configureChainEvent(event, jobInstance, records);
      // A null from the subclass skips processing, but the early return still passes through
      // finally, so the records are released and the future is completed.
      if (event == null) {
        return;
      }
      makeProcessingTemplate(records, chain, muleContext).process(jobInstance, event, coreEventTracer);
    } catch (Exception e) {
      // An interruption is propagated instead of only being logged
      if (e.getCause() instanceof InterruptedException) {
        throw new MuleRuntimeException(e.getCause());
      }

      // Any failure other than an interruption is only logged, not rethrown. The count is the
      // number of entries in the multimap, across all transaction contexts.
      LOGGER.error(String.format("Exception found flushing %d records on buffer %s", records.size(), getName()), e);
    } finally {
      // Runs on every outcome, including the rethrown interruption, so each record value in the
      // multimap gets exactly one decrementConsumers call per flush.
      records.values().forEach(r -> {
        r.getCompletionCallback().decrementConsumers();
      });

      completion.complete(null);
    }
  }

  /**
   * Returns the step's serialized span map as is. doFlush feeds it to the trace-context getter.
   */
  private Map<String, String> resolveAggregatorParentSpan() {
    return step.getSerializedBatchStepSpan();
  }

  /**
   * Configures the event that will be processed
   *
   * @param event      original event
   * @param jobInstance job instance owning the records
   * @param records    records to be proccessed
   * @return the configured event
   */
  protected abstract CoreEvent configureChainEvent(CoreEvent event, BatchJobInstanceAdapter jobInstance,
                                                   Multimap<BatchTransactionContext, Record> records)
      throws MuleException;

  /**
   * Called once per doFlush, after configureChainEvent has returned a non-null event. The returned
   * template receives the job instance, the event and the tracer.
   */
  protected abstract BatchProcessingTemplate makeProcessingTemplate(Multimap<BatchTransactionContext, com.garletia.mule.runtime.module.batch.api.record.Record> records,
                                                                    Processor chain,
                                                                    MuleContext muleContext);

  /**
   * Marks the records as failed in this step and reports the exception
   *
   * @param records the records to mark as failed
   * @param e       the exception that the records detected
   */
  protected void markError(BatchJobInstanceAdapter jobInstance,
                           List<Record> records,
                           Exception e) {
    // Reports once for the whole group, then marks each record failed in this step and dispatches
    // a single failure notification carrying the same exception.
    exceptionReporter.report(jobInstance, e);
    for (Record record : records) {
      record.markAsFailedInStep(step, e);
    }

    notificationDispatcher.dispatch(new BatchNotification(jobInstance, step, e, BatchNotification.STEP_AGGREGATOR_FAILED));
  }

  public void setExceptionReporter(StepExceptionReporter exceptionReporter) {
    this.exceptionReporter = exceptionReporter;
  }

  protected ComponentLocation getLocation() {
    return this.location;
  }
}
