/*
 * Sends a group of buffered records through a processing chain as one event, and leaves to
 * subclasses both how that event is built and what happens on success or failure. doFlush
 * announces that the aggregator has started and builds a fresh event tied to a completion future.
 * It attaches the step's serialized trace context as the parent, asks the subclass to shape the
 * event, then runs it through the template the subclass supplies. On every path each record's
 * consumer count is decremented and the future is completed. markError is a shared helper that
 * reports one error for the job and marks each given record as failed in the step.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchProcessingTemplate;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.tracer.api.EventTracer;
import org.mule.runtime.tracer.api.context.getter.MapDistributedTraceContextGetter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AggregatorRecordBuffer extends InMemoryRecordBuffer {

  private static final Logger LOGGER = LoggerFactory.getLogger(AggregatorRecordBuffer.class);

  private final Processor chain;
  private final ComponentLocation location;
  protected final MuleContext muleContext;
  protected final BatchEngine batchEngine;
  protected final BatchStepAdapter step;
  /**
   * Not final and set only through setErrorReporter; markError dereferences it, so it must be set
   * before any failure is marked.
   */
  protected StepErrorReporter errorReporter;
  protected final NotificationDispatcher notificationDispatcher;
  protected final EventTracer<CoreEvent> coreEventTracer;
  /**
   * When true, markError stores only the extracted BatchError on each record and does not attach
   * the raw exception as well.
   */
  private final boolean exceptionsDisabled;

  public AggregatorRecordBuffer(String name, int size, BatchEngine batchEngine, BatchStepAdapter step, Processor chain,
                                ComponentLocation location, NotificationDispatcher notificationDispatcher, MuleContext muleContext,
                                EventTracer<CoreEvent> coreEventTracer, boolean exceptionsDisabled) {
    super(name, size);
    this.chain = chain;
    this.location = location;
    this.notificationDispatcher = notificationDispatcher;
    this.muleContext = muleContext;
    this.batchEngine = batchEngine;
    this.step = step;
    this.coreEventTracer = coreEventTracer;
    this.exceptionsDisabled = exceptionsDisabled;
  }

  @Override
  protected void doFlush(BatchJobInstanceAdapter jobInstance,
                         MultiMap<BatchTransactionContext, Record> records) {
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, step, BatchNotification.STEP_AGGREGATOR_START));

    // Passed into the event builder and completed in the finally block, so whatever waits on this
    // event's completion is released even when processing fails or is skipped.
    CompletableFuture<Void> completion = new CompletableFuture<>();
    CoreEvent event = batchEngine.createEventBuilder(null, jobInstance, completion).build();
    // The parent span comes from the step's serialized span map, so tracing for the aggregator run
    // sits under the step's span.
    coreEventTracer.injectDistributedTraceContext(event.getContext(), new MapDistributedTraceContextGetter(resolveAggregatorParentSpan()));
    try {
      event = configureChainEvent(event, jobInstance, records);
      // A null event means the subclass chose not to run the chain; the return still passes
      // through finally.
      if (event == null) {
        return;
      }
      makeProcessingTemplate(records, chain, muleContext).process(jobInstance, event, coreEventTracer);
    } catch (Exception e) {
      // Only an exception caused by an InterruptedException is rethrown (unchecked) so the
      // interruption propagates; any other exception is logged and the flush counts as finished.
      if (e.getCause() instanceof InterruptedException) {
        throw new MuleRuntimeException(e.getCause());
      }
      LOGGER.error(String.format("Exception found flushing %d records on buffer %s", records.size(), getName()), e);
    } finally {
      // Runs on the early return, on the rethrow and on success, so each record's consumer count
      // drops once per flush.
      records.valuesList().forEach(r -> r.getCompletionCallback().decrementConsumers());
      completion.complete(null);
    }
  }

  private Map<String, String> resolveAggregatorParentSpan() {
    return step.getSerializedBatchStepSpan();
  }

  /**
   * Returns the event that carries the records into the chain, or null to skip processing
   * entirely.
   */
  protected abstract CoreEvent configureChainEvent(CoreEvent event,
                                                   BatchJobInstanceAdapter jobInstance,
                                                   MultiMap<BatchTransactionContext, Record> records)
      throws MuleException;

  protected abstract BatchProcessingTemplate makeProcessingTemplate(final MultiMap<BatchTransactionContext, Record> records,
                                                                    Processor processor, MuleContext muleContext);

  /**
   * One BatchError is extracted from e and reported once for the job instance, then every record
   * in the list is marked failed in this step; STEP_AGGREGATOR_FAILED is dispatched last, carrying
   * the original exception.
   */
  protected void markError(BatchJobInstanceAdapter jobInstance, List<Record> records, Exception e) {
    BatchError error = BatchUtils.extractError(e);
    errorReporter.report(jobInstance, error);
    for (Record record : records) {
      record.markAsFailedInStep(step, error);
      if (!exceptionsDisabled) {
        record.markAsFailedInStep(step, e);
      }
    }
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, step, e, BatchNotification.STEP_AGGREGATOR_FAILED));
  }

  public void setErrorReporter(StepErrorReporter errorReporter) {
    this.errorReporter = errorReporter;
  }

  protected ComponentLocation getLocation() {
    return location;
  }
}
