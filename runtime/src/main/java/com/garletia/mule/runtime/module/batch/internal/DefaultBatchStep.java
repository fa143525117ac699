/*
 * Runs each record of a batch job instance through this step's processor chain and, when one is
 * configured, hands the records that come out of the chain to an aggregator. initialise builds the
 * chain, the record filter, the aggregator wiring, a per-job listener and the processing template,
 * so it must run before any record arrives. onRecord calls processRecord, which builds the
 * record's event, applies the accept filter and runs the template. Failures become a BatchError
 * that is stored on the record and in the error reporter, and the reporter is reset per instance
 * when the step ends or the job stops or finishes. finishIfCompleted decides once per instance
 * that every record has reached the step, then notifies, flushes the aggregator and may dispose
 * queues. The first record of an instance opens a step tracing span whose serialized context
 * becomes the parent for later records, and endStepSpan closes it.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_JOB_END;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.STEP_RECORD_START;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.extractError;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.getRecord;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.toBatchException;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.newSetFromMap;
import static org.mule.runtime.api.config.MuleRuntimeFeature.DISABLE_EXCEPTIONS_IN_BATCH_RECORDS;
import static org.mule.runtime.api.notification.EnrichedNotificationInfo.createInfo;
import static org.mule.runtime.core.privileged.processor.MessageProcessors.getProcessingStrategy;
import static org.mule.runtime.core.privileged.processor.MessageProcessors.newChain;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.record.AcceptRecordPolicy;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.error.ErrorHistory;
import com.garletia.mule.runtime.module.batch.exception.ExceptionHistory;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchProcessingTemplate;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;
import com.garletia.mule.runtime.module.batch.internal.exception.ErrorWrapperException;
import com.garletia.mule.runtime.module.batch.internal.record.RecordFilteringStrategy;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.profiling.tracing.Span;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.AbstractMessageProcessorOwner;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.profiling.InternalProfilingService;
import org.mule.runtime.core.privileged.processor.chain.MessageProcessorChain;
import org.mule.runtime.tracer.api.EventTracer;
import org.mule.runtime.tracer.api.component.ComponentTracerFactory;
import org.mule.runtime.tracer.api.context.getter.MapDistributedTraceContextGetter;
import org.mule.runtime.tracer.customization.api.InitialSpanInfoProvider;
import org.mule.runtime.tracer.impl.span.InternalSpan;
import org.slf4j.Logger;

/**
 * Default implementation for {@link BatchStep}
 */
public class DefaultBatchStep extends AbstractMessageProcessorOwner implements BatchStepAdapter {

  /**
   * Shared with the default error reporter built below, so step failures and reporter output go to
   * the same logger.
   */
  private static final Logger LOGGER = getLogger(DefaultBatchStep.class);
  /**
   * The step name labels the span opened for the whole step; the record name is given to the
   * chain's tracer factory for each record's run.
   */
  public static final String BATCH_STEP_SPAN_NAME = "batch-step";
  public static final String BATCH_STEP_RECORD_SPAN_NAME = "batch-step-record";

  /**
   * The container injects these collaborators, and initialise reads several of them, so they must
   * be present before it runs.
   */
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

  /**
   * Decides whether a failed record also keeps the raw exception in addition to its BatchError.
   */
  @Inject
  private FeatureFlaggingService featureFlaggingService;

  private String name;
  /**
   * Optional. When it is null, processed records go back to the caller, and the aggregator size
   * used for completion counts as zero.
   */
  private DefaultBatchStepAggregator batchStepAggregator;
  /**
   * Combined with acceptExpression into recordFilteringStrategy during initialise, so later setter
   * calls have no effect on filtering.
   */
  private AcceptRecordPolicy acceptPolicy = AcceptRecordPolicy.NO_FAILURES;
  private String acceptExpression;
  private BatchStep nextStep;
  private BatchProcessingTemplate processingTemplate;
  private MessageProcessorChain messageProcessorChain;
  private RecordFilteringStrategy recordFilteringStrategy;
  private BatchEngine batchEngine;
  /**
   * The aggregator gets whichever reporter is set when initialise runs, so setErrorReporter must
   * be called before that.
   */
  private StepErrorReporter errorReporter = new StepErrorReporter(this, LOGGER);
  private boolean last = false;
  private BatchJobAdapter job;
  private List<Processor> messageProcessors = emptyList();
  /**
   * Trace context of the open step span. It stays empty until the first record of an instance
   * starts the span, later records of that instance inject it, and endStepSpan empties it again.
   */
  private Map<String, String> serializedBatchStepSpan = emptyMap();
  private EventTracer<CoreEvent> coreEventTracer;
  private Span stepSpan;
  /**
   * Monitor that guards stepSpan, serializedBatchStepSpan and processingBatchJobInstanceId in both
   * resolveBatchJobStepRecordCoreEvent and endStepSpan.
   */
  private final Boolean lock = false;
  /**
   * Id of the instance whose step span was opened most recently; null until the first record
   * arrives.
   */
  private String processingBatchJobInstanceId = null;
  /**
   * Ids of the job instances this step has finished: concurrent blocks may all see the step completed, and only the
   * first one finishes it. An id leaves the set when its instance finishes, after its record workers have stopped.
   */
  private final Set<String> finishedInstanceIds = newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Any failure during setup, checked or unchecked, is rethrown as an InitialisationException for
   * this step.
   */
  @Override
  public void initialise() throws InitialisationException {
    try {
      coreEventTracer = internalProfilingService.getCoreEventTracer();
      // The chain must exist before super.initialise, because getOwnedMessageProcessors returns it
      // and the parent initialises what it owns.
      messageProcessorChain = newChain(getProcessingStrategy(locator, this), messageProcessors, getLocation().getLocation(),
                                       componentTracerFactory.fromComponent(this, BATCH_STEP_RECORD_SPAN_NAME, ""));
      super.initialise();
      LifecycleUtils.initialiseIfNeeded(expressionManager);
      recordFilteringStrategy = createFilteringStrategy();
      initStepAggregator();
      // The listener is registered only for this step's job. Stopping releases aggregator and
      // error state, and finishing resets errors and removes the instance id, so
      // finishedInstanceIds does not keep ids of finished instances.
      batchEngine.addBatchProcessingListener(job, new BaseBatchProcessingListener() {

        @Override
        public void onJobStopped(BatchJobInstanceAdapter jobInstance) {
          releaseResources(jobInstance);
        }

        @Override
        public void onJobFinished(BatchJobInstanceAdapter jobInstance) {
          errorReporter.reset(jobInstance);
          finishedInstanceIds.remove(jobInstance.getId());
        }
      });
      // Created last because the template captures messageProcessorChain, which has to be built
      // first.
      processingTemplate = createProcessingTemplate();
    } catch (Exception e) {
      throw new InitialisationException(e, this);
    }
  }

  /**
   * The hooks wrap each record's run: before starts a flow trace named after the step, onSuccess
   * writes the result back to the record, onException reports and rethrows, and onFinally
   * completes the trace.
   */
  private BatchProcessingTemplate createProcessingTemplate() {
    FlowTraceManager flowTraceManager = muleContext.getFlowTraceManager();
    return new BatchProcessingTemplate(messageProcessorChain, getLocation(), flowTraceManager,
                                       muleContext.getStreamCloserService()) {

      @Override
      protected void before(BatchJobInstanceAdapter jobInstance, CoreEvent originalEvent) throws MuleException {
        super.before(jobInstance, originalEvent);
        flowTraceManager.onFlowStart(createInfo(originalEvent, null, null), DefaultBatchStep.this.getName());
      }

      @Override
      protected void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent responseEvent) throws MuleException {
        // The record carried by the response event is updated with that event, so what the chain
        // produced stays with the record.
        getRecord(responseEvent).updateWith(responseEvent);
      }

      @Override
      protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent originalEvent)
          throws MuleException {
        // An ErrorWrapperException already carries its BatchError. Any other exception is
        // converted by extractError.
        BatchError error = e instanceof ErrorWrapperException
            ? ((ErrorWrapperException) e).getError()
            : extractError(e);
        errorReporter.report(jobInstance, error);

        Record record = getRecord(originalEvent);
        // The record is updated from the event the step failed with (the input event when the
        // failure came before processing).
        record.updateWith(originalEvent);

        // The wrapper itself is rethrown, while other exceptions are converted using the job
        // instance, so the notification and the caller receive the same exception.
        MuleException exception = e instanceof ErrorWrapperException
            ? (ErrorWrapperException) e
            : toBatchException(e, jobInstance);
        notificationDispatcher.dispatch(new BatchNotification(jobInstance, DefaultBatchStep.this, record,
                                                              exception, BatchNotification.STEP_RECORD_FAILED));
        // Rethrowing lets onRecord's catch mark the record as failed in this step.
        throw exception;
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
   * Gives the aggregator its context, this step, the engine and this step's reporter before its
   * own initialise. Nothing happens when the step has no aggregator.
   */
  private void initStepAggregator() throws InitialisationException {
    if (batchStepAggregator != null) {
      batchStepAggregator.setMuleContext(muleContext);
      batchStepAggregator.setStep(DefaultBatchStep.this);
      batchStepAggregator.setBatchEngine(batchEngine);
      batchStepAggregator.setErrorReporter(errorReporter);
      batchStepAggregator.initialise();
    }
  }

  /**
   * Synchronized on the step, and also called from the job-stopped listener.
   */
  @Override
  public synchronized void releaseResources(BatchJobInstanceAdapter jobInstance) {
    if (batchStepAggregator != null) {
      batchStepAggregator.releaseResources(jobInstance);
    }
    errorReporter.reset(jobInstance);
  }

  private RecordFilteringStrategy createFilteringStrategy() {
    return new RecordFilteringStrategy(acceptPolicy, acceptExpression, expressionManager);
  }

  @Override
  public void start() throws MuleException {
    // The parent lifecycle start is skipped when there are no owned objects, but the aggregator
    // still starts.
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
   * Returns null when the aggregator accepted the record, which then holds it. Otherwise it
   * returns the record, including when the filter rejected it or a failure was already marked on
   * it.
   */
  @Override
  public Record onRecord(Record record, BatchTransactionContext ctx) throws MuleException {
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
    try {
      CoreEvent event = processRecord(record, jobInstance, ctx);
      if (event != null) {
        if (batchStepAggregator != null) {
          try {
            batchStepAggregator.add(record, ctx);
            // Null tells the caller that the aggregator now owns the record.
            return null;
          } catch (Exception e) {
            // A failure while adding to the aggregator is treated like a processing failure, and
            // the record goes back to the caller.
            handleRecordException(record, jobInstance, e);
            return record;
          }
        }
      }
    } catch (Exception e) {
      // The failure is marked and logged, not rethrown. The only exception is an interrupted
      // cause, which handleRecordException rethrows out of this handler.
      handleRecordException(record, jobInstance, e);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format(
                                   "Exception found in step %s processing record for instance %s of job %s. Record has been marked as failed in the step",
                                   name, jobInstance.getId(), jobInstance.getOwnerJobName()),
                     e);
      }
    }
    return record;
  }

  private void handleRecordException(Record record, BatchJobInstanceAdapter jobInstance, Exception e) {
    // An interruption escapes as an unchecked exception, so the record is not marked and the error
    // is not reported.
    if (e.getCause() instanceof InterruptedException) {
      throw new MuleRuntimeException(e.getCause());
    }
    final BatchError error = extractError(e);
    record.markAsFailedInStep(this, error);
    // While the flag is off, the exception is stored on the record in addition to its BatchError.
    if (!featureFlaggingService.isEnabled(DISABLE_EXCEPTIONS_IN_BATCH_RECORDS)) {
      record.markAsFailedInStep(this, e);
    }
    errorReporter.report(jobInstance, error);
  }

  /**
   * For example, with 100 records in the instance, 90 received by this step and 10 held by the
   * aggregator, 90 + 10 >= 100 counts as completed. The result reports completion for every
   * caller, but the set add lets only the first concurrent caller notify, reset and flush.
   */
  @Override
  public boolean finishIfCompleted(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx) {
    long stepBatchSize = (batchStepAggregator != null) ? batchStepAggregator.size(jobInstance) : 0;
    final boolean isCompleted = isCompletedFor(jobInstance, stepBatchSize);

    if (isCompleted && finishedInstanceIds.add(jobInstance.getId())) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Step %s finished processing all records for instance %s of job %s", name, jobInstance.getId(),
                                  jobInstance.getOwnerJobName()));
      }
      notificationDispatcher.dispatch(new BatchNotification(jobInstance, this, STEP_JOB_END));
      errorReporter.reset(jobInstance);

      flushAggregator(jobInstance);
      // Queues are disposed only when the instance can no longer execute and was not stopped.
      if (!jobInstance.getStatus().isExecutable() && !jobInstance.getStatus().equals(BatchJobInstanceStatus.STOPPED)) {
        batchEngine.getBatchQueueManager().disposeQueues(ctx);
      }
    }

    return isCompleted;
  }

  /**
   * Returns null when the filter rejects the record. When the template throws, STEP_RECORD_END is
   * not dispatched and the exception propagates to onRecord.
   */
  private CoreEvent processRecord(Record record, BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx)
      throws Exception {
    record.markAsProcessedByStep(this);

    notificationDispatcher.dispatch(new BatchNotification(jobInstance, this, record, STEP_RECORD_START));

    // The record's completion callback is tied to the transaction's resolution callback before the
    // event is built around it.
    final RecordCompletableFuture externalCompletion = new RecordCompletableFuture(ctx.getResolutionCallback());

    record.setCompletionCallback(externalCompletion);

    CoreEvent coreEvent = null;
    coreEvent = resolveBatchJobStepRecordCoreEvent(record, jobInstance, ctx, externalCompletion);

    CoreEvent responseEvent = null;
    if (recordFilteringStrategy.acceptRecord(coreEvent, record)) {
      responseEvent = processingTemplate.process(jobInstance, coreEvent, coreEventTracer);
    }

    notificationDispatcher.dispatch(new BatchNotification(jobInstance, this, record, BatchNotification.STEP_RECORD_END));
    return responseEvent;
  }

  /**
   * Runs under the lock. If the id matches the instance that holds the current span, the stored
   * step context becomes the parent. Otherwise this record is treated as the first of a new
   * instance: it records the id, injects the job instance span context, starts the step span and
   * saves that span's context for later records.
   */
  private CoreEvent resolveBatchJobStepRecordCoreEvent(Record record,
                                                       BatchJobInstanceAdapter jobInstance,
                                                       BatchTransactionContext ctx,
                                                       RecordCompletableFuture externalCompletion) {
    CoreEvent coreEvent;
    synchronized (lock) {
      if (isNewBatchJobInstanceToProcess(ctx.getJobInstance().getId())) {
        coreEvent = batchEngine.createEventBuilder(record, jobInstance, externalCompletion).build();
        coreEventTracer.injectDistributedTraceContext(coreEvent.getContext(),
                                                      new MapDistributedTraceContextGetter(serializedBatchStepSpan));
      } else {
        processingBatchJobInstanceId = ctx.getJobInstance().getId();
        coreEvent = batchEngine.createEventBuilder(record, jobInstance, externalCompletion).build();
        coreEventTracer.injectDistributedTraceContext(coreEvent.getContext(),
                                                      new MapDistributedTraceContextGetter(ctx.getJobInstance().getBatchEvent()
                                                              .getSerializedBatchJobInstanceSpan()));
        stepSpan =
            (Span) coreEventTracer.startSpan(coreEvent,
                                             initialSpanInfoProvider.getInitialSpanInfo(this, BATCH_STEP_SPAN_NAME, ""))
                .orElse(null);
        serializedBatchStepSpan = coreEventTracer.getDistributedTraceContextMap(coreEvent);
      }
    }
    return coreEvent;
  }

  /**
   * The argument is a job instance id. The method returns true when that id equals the instance
   * whose step span is open, which is the case where the existing span is reused.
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
   * The step's received-record count comes from the job result under this step's name, so name
   * must match the key that result uses.
   */
  private boolean isCompletedFor(BatchJobInstance jobInstance, long stepBatchSize) {
    BatchStepResult result = jobInstance.getResult().getResultForStep(name);
    return result.getReceivedRecords() + stepBatchSize >= jobInstance.getRecordCount();
  }

  /**
   * Only the chain is owned, so the parent's lifecycle calls reach the individual processors
   * through it.
   */
  @Override
  protected List<Processor> getOwnedMessageProcessors() {
    return Collections.singletonList(messageProcessorChain);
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
    return this.last;
  }

  public void setNextStep(BatchStep nextStep) {
    this.nextStep = nextStep;
  }

  @Override
  public BatchStep getNextStep() {
    return nextStep;
  }

  /**
   * Returns a new empty history on each call, while reported failures are kept in the error
   * reporter's ErrorHistory.
   */
  @Override
  public ExceptionHistory getExceptionHistory(BatchJobInstanceAdapter jobInstance) {
    return new ExceptionHistory();
  }

  @Override
  public ErrorHistory getErrorHistory(BatchJobInstanceAdapter jobInstance) {
    return errorReporter.getErrorHistory(jobInstance);
  }

  @Override
  public DefaultBatchStepAggregator getBatchStepAggregator() {
    return this.batchStepAggregator;
  }

  public BatchEngine getBatchEngine() {
    return batchEngine;
  }

  public void setJob(BatchJobAdapter job) {
    this.job = job;
  }

  public void setErrorReporter(StepErrorReporter errorReporter) {
    this.errorReporter = errorReporter;
  }

  /**
   * Steps are equal when their names are equal, and hashCode also uses the name, so name must be
   * set before either is called.
   */
  @Override
  public boolean equals(Object obj) {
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
   * Under the same lock used to open the span, it clears the shared context and then ends the step
   * span and that span's parent, if a span was open.
   */
  public void endStepSpan() {
    synchronized (lock) {
      serializedBatchStepSpan = emptyMap();
      if (stepSpan != null) {
        InternalSpan.getAsInternalSpan(stepSpan).end();
        InternalSpan.getAsInternalSpan(stepSpan.getParent()).end();
      }
      stepSpan = null;
    }
  }

  /**
   * Returns the current map, which is empty before the first record of an instance and after
   * endStepSpan.
   */
  @Override
  public Map<String, String> getSerializedBatchStepSpan() {
    return this.serializedBatchStepSpan;
  }
}
