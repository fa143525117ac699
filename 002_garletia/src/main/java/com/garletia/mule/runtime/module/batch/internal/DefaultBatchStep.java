/*
 * Runs each batch record through this step's processor chain and, when an aggregator is
 * configured, hands the processed record to it. onRecord marks the record, dispatches start and
 * end notifications, builds an event, applies the accept filter, and runs the chain through a
 * processing template whose hooks update the record or report the failure. Failures mark the
 * record as failed in this step. finishIfCompleted counts received plus aggregator-buffered
 * records against the instance's record count, then notifies, resets exception history and flushes
 * the aggregator. One step span is opened per job instance and its serialized context is reused
 * for later records until endStepSpan clears it.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static com.garletia.mule.runtime.module.batch.api.extension.record.AcceptRecordPolicy.NO_FAILURES;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.STOPPED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_JOB_END;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_RECORD_END;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_RECORD_FAILED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_RECORD_START;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.getRecord;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.toBatchException;
import static java.lang.String.format;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;
import static org.mule.runtime.api.notification.EnrichedNotificationInfo.createInfo;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;
import static org.mule.runtime.core.privileged.processor.MessageProcessors.getProcessingStrategy;
import static org.mule.runtime.core.privileged.processor.MessageProcessors.newChain;
import static org.mule.runtime.tracer.impl.span.InternalSpan.getAsInternalSpan;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.record.AcceptRecordPolicy;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.exception.BatchException;
import com.garletia.mule.runtime.module.batch.exception.ExceptionHistory;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchProcessingTemplate;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;
import com.garletia.mule.runtime.module.batch.internal.record.RecordFilteringStrategy;
import com.garletia.mule.runtime.module.batch.reporting.StepExceptionReporter;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.profiling.tracing.Span;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.AbstractMessageProcessorOwner;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.profiling.InternalProfilingService;
import org.mule.runtime.core.privileged.processor.chain.MessageProcessorChain;
import org.mule.runtime.tracer.api.EventTracer;
import org.mule.runtime.tracer.api.component.ComponentTracerFactory;
import org.mule.runtime.tracer.api.context.getter.MapDistributedTraceContextGetter;
import org.mule.runtime.tracer.customization.api.InitialSpanInfoProvider;
import org.slf4j.Logger;

/**
 * Step implementation for batch processing.
 */
public class DefaultBatchStep extends AbstractMessageProcessorOwner
    implements BatchStepAdapter {

  private static final Logger LOGGER = getLogger(DefaultBatchStep.class);
  /**
   * Name of the span opened once per job instance in resolveBatchJobStepRecordCoreEvent.
   */
  public static final String BATCH_STEP_SPAN_NAME = "batch-step";
  /**
   * Name given to the tracer of the processor chain that runs each record.
   */
  public static final String BATCH_STEP_RECORD_SPAN_NAME = "batch-step-record";

  @Inject
  private ExpressionManager expressionManager;

  @Inject
  private ConfigurationComponentLocator locator;

  @Inject
  private NotificationDispatcher notificationDispatcher;

  @Inject
  private InternalProfilingService internalProfilingService;

  @Inject
  private ComponentTracerFactory componentTracerFactory;

  @Inject
  private InitialSpanInfoProvider initialSpanInfoProvider;

  private String name;
  private DefaultBatchStepAggregator batchStepAggregator;
  private AcceptRecordPolicy acceptPolicy = NO_FAILURES;
  private String acceptExpression;
  private BatchStep nextStep;
  private BatchProcessingTemplate processingTemplate;
  private MessageProcessorChain messageProcessorChain;
  private RecordFilteringStrategy recordFilteringStrategy;
  private BatchEngine batchEngine;

  /**
   * Shared with the aggregator in initStepAggregator, so both write to the same per-instance
   * exception history. Replace it through setExceptionReporter before initialise, because this
   * class's setter does not forward it to the aggregator.
   */
  private StepExceptionReporter exceptionReporter = new StepExceptionReporter(this, LOGGER);

  private boolean last = false;
  private BatchJobAdapter job;

  /**
   * Empty by default, so newChain still gets a list when no processors were set.
   */
  private List<Processor> messageProcessors = emptyList();

  /**
   * Serialized trace context of the open step span. It stays empty until the first record of an
   * instance starts the span, and endStepSpan empties it again.
   */
  private Map<String, String> serializedBatchStepSpan = emptyMap();

  private EventTracer<CoreEvent> coreEventTracer;
  private Span stepSpan;
  /**
   * Monitor that both resolveBatchJobStepRecordCoreEvent and endStepSpan synchronize on to guard
   * the span fields and processingBatchJobInstanceId.
   */
  private final Boolean lock = false;
  /**
   * Id of the job instance whose step span was last opened. It stays null until the first record
   * arrives.
   */
  private String processingBatchJobInstanceId = null;

  @Override
  public void initialise() throws InitialisationException {
    try {
      coreEventTracer = internalProfilingService.getCoreEventTracer();
      // The chain must exist before super.initialise, because the owner lifecycle initialises it
      // through getOwnedMessageProcessors.
      messageProcessorChain = newChain(getProcessingStrategy(locator, this), messageProcessors, getLocation().getLocation(),
                                       componentTracerFactory.fromComponent(this, BATCH_STEP_RECORD_SPAN_NAME, ""));
      super.initialise();
      // The expression manager must be ready before the filtering strategy below is given it.
      initialiseIfNeeded(expressionManager);

      // Built from the accept policy and expression set through setters, so those setters must run
      // before initialise.
      recordFilteringStrategy = createFilteringStrategy();

      // Runs after the filter is built and needs batchEngine and exceptionReporter to be set
      // already.
      initStepAggregator();

      // A stopped instance releases both the aggregator's buffered data and the exception history.
      // A finished instance only resets the history.
      batchEngine.addBatchProcessingListener(job, new BaseBatchProcessingListener() {

        @Override
        public void onJobStopped(BatchJobInstanceAdapter jobInstance) {
          releaseResources(jobInstance);
        }

        @Override
        public void onJobFinished(BatchJobInstanceAdapter jobInstance) {
          exceptionReporter.reset(jobInstance);
        }
      });
      // Created last because the template captures messageProcessorChain, which must already be
      // built.
      processingTemplate = createProcessingTemplate();
    } catch (Exception e) {
      // Any failure above, including from the aggregator's own validation, surfaces as an
      // InitialisationException for this step.
      throw new InitialisationException(e, this);
    }
  }

  /**
   * Wraps the chain with flow-trace start and completion around each record. On success the record
   * takes the response event's content. On failure the template reports the error, updates the
   * record, dispatches STEP_RECORD_FAILED and rethrows.
   */
  private BatchProcessingTemplate createProcessingTemplate() {
    FlowTraceManager flowTraceManager = muleContext.getFlowTraceManager();
    return new BatchProcessingTemplate(messageProcessorChain, getLocation(), flowTraceManager,
                                       muleContext.getStreamCloserService()) {

      @Override
      protected void before(BatchJobInstanceAdapter jobInstance, CoreEvent event) throws MuleException {
        super.before(jobInstance, event);
        flowTraceManager.onFlowStart(createInfo(event, null, null), DefaultBatchStep.this.getName());
      }

      @Override
      protected void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent responseEvent) throws MuleException {
        getRecord(responseEvent).updateWith(responseEvent);
      }

      @Override
      protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event) throws MuleException {
        exceptionReporter.report(jobInstance, e);
        Record record = getRecord(event);
        record.updateWith(event);
        BatchException batchException = toBatchException(e, jobInstance);
        notificationDispatcher
            .dispatch(new BatchNotification(jobInstance, DefaultBatchStep.this, record, batchException,
                                            STEP_RECORD_FAILED));
        // Rethrowing makes processingTemplate.process fail, so onRecord's catch marks the record
        // as failed in this step.
        throw batchException;
      }

      @Override
      protected void onFinally(BatchJobInstanceAdapter jobInstance, CoreEvent originalEvent, CoreEvent resultEvent)
          throws MuleException {
        super.onFinally(jobInstance, originalEvent, resultEvent);
        flowTraceManager.onFlowComplete(createInfo(originalEvent, null, null));
      }
    };
  }

  /**
   * Without an aggregator nothing is wired. Otherwise the aggregator gets this step, the engine
   * and the shared exception reporter before its own initialise validates them.
   */
  private void initStepAggregator() throws InitialisationException {
    if (batchStepAggregator != null) {
      batchStepAggregator.setMuleContext(muleContext);
      batchStepAggregator.setStep(this);
      batchStepAggregator.setBatchEngine(batchEngine);
      batchStepAggregator.setExceptionReporter(exceptionReporter);
      batchStepAggregator.initialise();
    }
  }

  @Override
  public synchronized void releaseResources(BatchJobInstanceAdapter jobInstance) {
    if (batchStepAggregator != null) {
      // release any resources in the aggregator related to the batchJobInstanceId param
      batchStepAggregator.releaseResources(jobInstance);
    }

    exceptionReporter.reset(jobInstance);
  }

  private RecordFilteringStrategy createFilteringStrategy() {
    return new RecordFilteringStrategy(acceptPolicy, acceptExpression, expressionManager);
  }

  @Override
  public void start() throws MuleException {
    // The chain is started only when owned objects are present, and the aggregator is started
    // after it.
    if (getOwnedObjects() != null) {
      super.start();
    }
    if (batchStepAggregator != null) {
      batchStepAggregator.start();
    }
  }

  @Override
  public void stop() throws MuleException {
    super.stop();
    if (batchStepAggregator != null) {
      batchStepAggregator.stop();
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    if (batchStepAggregator != null) {
      batchStepAggregator.dispose();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Record onRecord(Record record, BatchTransactionContext ctx) throws MuleException {
    // Returns null when the record was processed and handed to the aggregator. Otherwise it
    // returns the record, which is marked failed if processing or aggregation threw. A record
    // rejected by the filter makes processRecord return null, so it skips the aggregator and comes
    // back unchanged.
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
    try {
      // Both conditions must hold: a record the filter rejected is not aggregated even when an
      // aggregator exists.
      if (processRecord(record, jobInstance, ctx) != null && batchStepAggregator != null) {
        try {
          batchStepAggregator.add(record, ctx);
          return null;
        } catch (Exception e) {
          // Catch any aggregator-related exceptions here.
          handleRecordException(record, jobInstance, e);
        }
      }
    } catch (Exception e) {
      // When the inner catch rethrows a MuleRuntimeException for an interrupt, it lands here with
      // the same InterruptedException cause. It is rethrown again, so the interrupt escapes
      // onRecord.
      handleRecordException(record, jobInstance, e);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(format("Exception found in step %s processing record for instance %s of job %s. Record has been marked as failed in the step",
                            name, jobInstance.getId(), jobInstance.getOwnerJobName()), e);
      }
    }

    return record;
  }

  private void handleRecordException(Record record, BatchJobInstanceAdapter jobInstance, Exception e) {
    // An interrupt is propagated unchecked rather than being recorded as a record failure.
    if (e.getCause() instanceof InterruptedException) {
      // Do not catch InterruptedException for Mule to handle it properly.
      throw new MuleRuntimeException(e.getCause());
    }
    record.markAsFailedInStep(this, e);
    exceptionReporter.report(jobInstance, e);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean finishIfCompleted(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx) {
    // Records still waiting in the aggregator count toward completion. Without an aggregator that
    // count is zero.
    long stepBatchSize = batchStepAggregator != null ? batchStepAggregator.size(jobInstance) : 0;
    boolean isCompleted = isCompletedFor(jobInstance, stepBatchSize);

    if (isCompleted) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(format("Step %s finished processing all records for instance %s of job %s", name, jobInstance.getId(),
                           jobInstance.getOwnerJobName()));
      }

      notificationDispatcher.dispatch(new BatchNotification(jobInstance, this, STEP_JOB_END));
      exceptionReporter.reset(jobInstance);
      // Flushing runs once the step counts as complete, so buffered records are emitted even when
      // the buffer is not full.
      flushAggregator(jobInstance);

      // Queues are disposed only for an instance that is no longer executable and not STOPPED. A
      // stopped instance keeps its queues.
      if (!jobInstance.getStatus().isExecutable() && !STOPPED.equals(jobInstance.getStatus())) {
        batchEngine.getBatchQueueManager().disposeQueues(ctx);
      }
    }

    return isCompleted;
  }

  /**
   * Returns the chain's response event, or null when the filter rejects the record. The record is
   * marked as processed by this step and gets start and end notifications whether or not it is
   * accepted.
   */
  private CoreEvent processRecord(Record record, BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx)
      throws Exception {
    CoreEvent responseEvent = null;
    record.markAsProcessedByStep(this);
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, this, record, STEP_RECORD_START));
    // The record's completion callback becomes a future built from the transaction context's
    // resolution callback.
    RecordCompletableFuture externalCompletion = new RecordCompletableFuture(ctx.getResolutionCallback());
    record.setCompletionCallback(externalCompletion);

    CoreEvent coreEvent = null;
    coreEvent = resolveBatchJobStepRecordCoreEvent(record, jobInstance, ctx, externalCompletion);

    if (recordFilteringStrategy.acceptRecord(coreEvent, record)) {
      responseEvent = processingTemplate.process(jobInstance, coreEvent, coreEventTracer);
    }
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, this, record, STEP_RECORD_END));
    return responseEvent;
  }

  /**
   * Within the lock, the first record seen for an instance id stores that id. It links its event
   * to the instance's serialized span, starts the step span and saves that span's context. Later
   * records with the same id only link to the saved step context. Example: record r1 of instance A
   * stores A and opens the span, then r2 of A reuses it. A record of B replaces the stored id and
   * opens a new span over stepSpan.
   */
  private CoreEvent resolveBatchJobStepRecordCoreEvent(Record record, BatchJobInstanceAdapter jobInstance,
                                                       BatchTransactionContext ctx, RecordCompletableFuture externalCompletion) {
    CoreEvent coreEvent;

    synchronized (lock) {
      if (isNewBatchJobInstanceToProcess(ctx.getJobInstance().getId())) {
        coreEvent = batchEngine.createEventBuilder(record, jobInstance, externalCompletion)
            .build();
        coreEventTracer.injectDistributedTraceContext(coreEvent.getContext(),
                                                      new MapDistributedTraceContextGetter(serializedBatchStepSpan));
      } else {
        processingBatchJobInstanceId = ctx.getJobInstance().getId();
        coreEvent = batchEngine.createEventBuilder(record, jobInstance, externalCompletion)
            .build();
        coreEventTracer.injectDistributedTraceContext(coreEvent.getContext(), new MapDistributedTraceContextGetter(ctx
            .getJobInstance().getBatchEvent().getSerializedBatchJobInstanceSpan()));
        stepSpan = coreEventTracer
            .startSpan(coreEvent, initialSpanInfoProvider.getInitialSpanInfo(this, BATCH_STEP_SPAN_NAME, ""))
            .orElse(null);
        serializedBatchStepSpan = coreEventTracer.getDistributedTraceContextMap(coreEvent);
      }
    }
    return coreEvent;
  }

  /**
   * True when the given job instance id equals the one whose step span is open. It is false while
   * processingBatchJobInstanceId is still null, since equals(null) returns false.
   */
  private boolean isNewBatchJobInstanceToProcess(String ctx) {
    return ctx.equals(processingBatchJobInstanceId);
  }

  private void flushAggregator(BatchJobInstanceAdapter jobInstance) {
    if (batchStepAggregator != null) {
      batchStepAggregator.flush(jobInstance);
    }
  }

  /**
   * Complete once received plus buffered records reach the instance's record count. Example: 100
   * records with 95 received and 5 buffered gives 100 >= 100, so the step is complete. The result
   * is looked up by this step's name.
   */
  private boolean isCompletedFor(BatchJobInstance jobInstance, long stepBatchSize) {
    BatchStepResult result = jobInstance.getResult().getResultForStep(this.name);
    return result.getReceivedRecords() + stepBatchSize >= jobInstance.getRecordCount();
  }

  @Override
  protected List<Processor> getOwnedMessageProcessors() {
    // Only the chain is owned, so the owner lifecycle reaches the configured processors through
    // it.
    return singletonList(messageProcessorChain);
  }

  public void setMessageProcessors(List<Processor> messageProcessors) {
    this.messageProcessors = messageProcessors;
  }

  public void setBatchStepAggregator(DefaultBatchStepAggregator batchStepAggregator) {
    this.batchStepAggregator = batchStepAggregator;
  }

  public void setAcceptPolicy(AcceptRecordPolicy acceptPolicy) {
    this.acceptPolicy = acceptPolicy;
  }

  public void setAcceptExpression(String expression) {
    this.acceptExpression = expression;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Sets the step's name
   *
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  @Inject
  public void setBatchEngine(BatchEngine batchEngine) {
    this.batchEngine = batchEngine;
  }

  public void setLast(boolean last) {
    this.last = last;
  }

  @Override
  public boolean isLast() {
    return last;
  }

  public void setNextStep(BatchStep nextStep) {
    this.nextStep = nextStep;
  }

  @Override
  public BatchStep getNextStep() {
    return nextStep;
  }

  @Override
  public ExceptionHistory getExceptionHistory(BatchJobInstanceAdapter jobInstance) {
    return exceptionReporter.getExceptionHistory(jobInstance);
  }

  @Override
  public DefaultBatchStepAggregator getBatchStepAggregator() {
    return batchStepAggregator;
  }

  public BatchEngine getBatchEngine() {
    return batchEngine;
  }

  public void setJob(BatchJobAdapter job) {
    this.job = job;
  }

  public void setExceptionReporter(StepExceptionReporter exceptionReporter) {
    this.exceptionReporter = exceptionReporter;
  }

  @Override
  public boolean equals(Object obj) {
    // Steps are equal by name alone, across any BatchStep implementation. name must be set, or
    // equals and hashCode throw NullPointerException.
    if (obj instanceof BatchStep) {
      return name.equals(((BatchStep) obj).getName());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  public void setExpressionManager(ExpressionManager expressionManager) {
    this.expressionManager = expressionManager;
  }

  public void setNotificationDispatcher(NotificationDispatcher notificationFirer) {
    this.notificationDispatcher = notificationFirer;
  }

  /**
   * Clears the saved step context and ends both the step span and its parent under the same lock
   * used when opening them. processingBatchJobInstanceId is left as it is.
   */
  public void endStepSpan() {
    synchronized (lock) {
      this.serializedBatchStepSpan = emptyMap();
      if (stepSpan != null) {
        getAsInternalSpan(stepSpan).end();
        getAsInternalSpan(stepSpan.getParent()).end();
      }
      stepSpan = null;
    }
  }

  @Override
  public Map<String, String> getSerializedBatchStepSpan() {
    return serializedBatchStepSpan;
  }
}
