/*
 * Runs batch jobs end to end: it registers jobs, creates and loads instances, routes processed
 * records between steps, and finishes, stops, resumes or cancels instances. The transaction
 * context factory, stepping queue buffer, record dispatcher and history expiration monitor are
 * built lazily by initializeEngine. That happens once the Mule context has started, or at
 * registration under lazy init, and only when at least one job is registered. An instance normally
 * passes through createNewJobInstance, then load, then repeated updateStatisticsAndRoute calls,
 * then finishExecution, which runs on-complete on a management thread. Instance state lives in the
 * job instance store and is re-read under a per-instance lock before status decisions, so a
 * caller's copy may be stale.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.JOB_CANCELLED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.JOB_PROCESS_RECORDS_BEGIN;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.JOB_PROCESS_RECORDS_FAILED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.JOB_STOPPED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.JOB_SUCCESSFUL;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.LOAD_PHASE_BEGIN;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.LOAD_PHASE_END;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.LOAD_PHASE_FAILED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.ON_COMPLETE_BEGIN;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.ON_COMPLETE_END;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.ON_COMPLETE_FAILED;
import static com.garletia.mule.runtime.module.batch.api.notification.BatchNotification.PROGRESS_UPDATE;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.mule.runtime.api.exception.ExceptionHelper.getRootMuleException;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.mule.runtime.core.api.util.ExceptionUtils.getFullStackTraceWithoutMessages;
import static org.mule.runtime.core.internal.component.ComponentUtils.getFromAnnotatedObjectOrFail;
import static org.mule.runtime.core.internal.util.ConcurrencyUtils.withLock;

import com.google.common.collect.ImmutableList;
import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.engine.BatchRecordDispatcher;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContextFactory;
import com.garletia.mule.runtime.module.batch.exception.BatchException;
import com.garletia.mule.runtime.module.batch.internal.BaseBatchProcessingListenerOwner;
import com.garletia.mule.runtime.module.batch.internal.BatchJobResultAdapter;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance;
import com.garletia.mule.runtime.module.batch.internal.ImmutableBatchJobResult;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.RecordBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.SteppingQueueBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.history.DefaultHistoryExpirationMonitor;
import com.garletia.mule.runtime.module.batch.internal.engine.history.HistoryExpirationMonitor;
import com.garletia.mule.runtime.module.batch.internal.engine.queue.BatchQueueLoader;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchWorkManager;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.DefaultBatchTransactionContextFactory;
import com.garletia.mule.runtime.module.batch.internal.reporting.ExceptionsInTextBatchResultReporter;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.mule.runtime.api.component.ConfigurationProperties;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.streaming.HasSize;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.context.MuleContextAware;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.core.api.context.notification.MuleContextNotificationListener;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.routing.EventToMessageSequenceSplittingStrategy;
import org.mule.runtime.core.internal.routing.ExpressionSplittingStrategy;
import org.mule.runtime.core.internal.routing.MessageSequence;
import org.mule.runtime.core.internal.routing.SplittingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds batch processing listeners through its base class; the listeners returned by getListeners
 * are told when an instance stops, finishes or resumes.
 */
public class DefaultBatchEngine extends BaseBatchProcessingListenerOwner implements BatchEngine, MuleContextAware, Initialisable,
    Stoppable, Startable {

  /**
   * Read only in registerBatchJob, to resolve the lazy-init deployment property.
   */
  @Inject
  private ConfigurationProperties configurationProperties;

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBatchEngine.class);
  /**
   * System property giving the history expiration period in milliseconds; it is read once, when
   * the engine is constructed.
   */
  private static final String MULE_BATCH_HISTORY_EXPIRATION_FREQUENCY = "mule.batch.historyExpirationFrequency";
  /**
   * Sentinel for a job's max failed records meaning no limit; routeError skips the threshold check
   * when the job's max equals it.
   */
  private static final int UNLIMITED = -1;

  /**
   * Waits for the context-started notification; after the first one it unregisters itself and this
   * field is set to null.
   */
  private MuleContextNotificationListener<MuleContextNotification> contextStartListener;
  /**
   * Built in initialise from the expression manager; load hands it to each BatchQueueLoader to
   * split the input payload into records.
   */
  private SplittingStrategy<CoreEvent, MessageSequence<?>> splittingStrategy;
  /**
   * Jobs keyed by name. Writes in registerBatchJob and the context-start check synchronize on this
   * map; getJobFor, getJob and getBatchJobs read it without that monitor.
   */
  private final Map<String, BatchJobAdapter> jobs = new HashMap<>();

  /*
   * Dependencies
   */
  @Inject
  private BatchWorkManager workManager;

  @Inject
  private BatchQueueManager batchQueueManager;

  @Inject
  private BatchJobInstanceStore jobInstanceStore;

  /**
   * getLock builds the lock name from job name and instance id, so every call for the same
   * instance asks this factory for the same name.
   */
  @Inject
  private BatchLockFactory lockFactory;

  @Inject
  private SchedulerService schedulerService;

  @Inject
  private ExpressionManager expressionManager;

  @Inject
  private NotificationDispatcher notificationDispatcher;

  @Inject
  private NotificationListenerRegistry notificationListenerRegistry;

  @Inject
  private ConfigurationComponentLocator componentLocator;

  /*
   * Other singleton instances created to support functionality
   */
  private BatchTransactionContextFactory batchTransactionContextFactory;
  /**
   * Created and started in initializeEngine; its listener is added to the queue manager and
   * instance store there and removed from both in stop.
   */
  private BatchRecordDispatcher recordDispatcher;
  private HistoryExpirationMonitor historyExpirationMonitor;
  /**
   * Defaults to one hour, 3,600,000 ms, when the property is unset; a non-numeric value makes
   * Long.parseLong throw while the engine is being constructed.
   */
  private long historyExpirationFrequency = Long
      .parseLong(System.getProperty(MULE_BATCH_HISTORY_EXPIRATION_FREQUENCY, String.valueOf(HOURS.toMillis(1))));
  private MuleContext muleContext;
  /**
   * Holds records routed to a next step until the block's instance is flushed; releaseResources
   * makes it forget an instance.
   */
  private RecordBuffer queueBuffer;

  /**
   * True from the context-start notification until stop; registerBatchJob reads it to choose lazy
   * registration.
   */
  private final AtomicBoolean contextStarted = new AtomicBoolean(false);
  /**
   * Guards initializeEngine in start and in the context-start listener so the engine is built once
   * per start cycle.
   */
  private final AtomicBoolean engineInitialized = new AtomicBoolean(false);

  /**
   * Only prepares the splitting strategy and registers the context-start listener; the engine
   * itself is built later, once jobs exist.
   */
  @Override
  public void initialise() throws InitialisationException {
    this.splittingStrategy = new EventToMessageSequenceSplittingStrategy(new ExpressionSplittingStrategy(expressionManager));
    this.contextStartListener = new MuleContextNotificationListener<MuleContextNotification>() {

      @Override
      public void onNotification(MuleContextNotification notification) {
        // Other context notifications are ignored and leave the listener registered.
        if (notification.getAction().getActionId() == MuleContextNotification.CONTEXT_STARTED) {
          notificationListenerRegistry.unregisterListener(this);
          contextStartListener = null;

          // Synchronizing on jobs pairs with registerBatchJob: a job registered at the same time
          // either sees contextStarted true and initializes the engine itself, or is already in
          // the map when this check runs.
          synchronized (jobs) {
            contextStarted.set(true);
            if (!engineInitialized.get() && areJobsRegistered()) {
              initializeEngine();
            }
          }
        }
      }
    };

    notificationListenerRegistry.registerListener(contextStartListener);
  }

  /**
   * The factory and buffer are created before the dispatcher starts, so the engine methods that
   * use them are ready once dispatching begins; engineInitialized is set last, after the monitor
   * is running.
   */
  private void initializeEngine() {
    this.batchTransactionContextFactory = new DefaultBatchTransactionContextFactory(this);
    this.queueBuffer = new SteppingQueueBuffer(this);
    this.recordDispatcher = createRecordDispatcher();
    recordDispatcher.start();
    // The same dispatcher listener is added to both the queue manager and the instance store; stop
    // removes it from both.
    batchQueueManager.addBatchProcessingListener(recordDispatcher.getListener());
    jobInstanceStore.addBatchProcessingListener(recordDispatcher.getListener());
    createAndStartHistoryExpirationMonitor();
    engineInitialized.set(true);
  }

  /**
   * Tears down in order: the dispatcher stops, open transaction contexts are closed and rolled
   * back, the monitor stops, then the listeners are removed. The null checks cover a stop before
   * the engine was ever initialized. Clearing both flags lets a later start rebuild the engine.
   */
  @Override
  public void stop() throws MuleException {
    if (recordDispatcher != null) {
      recordDispatcher.stop();
    }

    if (batchTransactionContextFactory != null) {
      batchTransactionContextFactory.closeAndRollback();
    }

    if (historyExpirationMonitor != null) {
      historyExpirationMonitor.stopMonitoring();
    }

    if (batchQueueManager != null && recordDispatcher != null) {
      batchQueueManager.removeBatchProcessingListener(recordDispatcher.getListener());
    }

    if (jobInstanceStore != null && recordDispatcher != null) {
      jobInstanceStore.removeBatchProcessingListener(recordDispatcher.getListener());
    }

    contextStarted.set(false);
    engineInitialized.set(false);
  }

  /**
   * Writes the instance's buffered records into its queue, then returns a fresh copy from the
   * store rather than the argument.
   */
  private BatchJobInstanceAdapter flushSteppingQueueBuffer(BatchJobInstanceAdapter jobInstance) {
    queueBuffer.flush(jobInstance);
    return refresh(jobInstance);
  }

  /**
   * The id comes from the job's generator; the instance starts LOADING and is bound to its
   * stepping queue name before it is stored. The store's IllegalStateException is read as a
   * duplicate id and rethrown naming the job-instance-id expression; other exceptions propagate
   * unchanged.
   */
  @Override
  public BatchJobInstanceAdapter createNewJobInstance(BatchJobAdapter job, CoreEvent event) throws MuleException {
    String jobInstanceId = job.generateJobInstanceId(event);
    DefaultBatchJobInstance jobInstance = new DefaultBatchJobInstance(jobInstanceId, job.getName(), event);

    // initialize instance state
    jobInstance.setStatus(BatchJobInstanceStatus.LOADING);
    jobInstance.setQueueName(batchQueueManager.steppingQueue(jobInstance).getQueueName());

    // store the new instance, failing if its id is already taken
    try {
      jobInstanceStore.store(jobInstance);
    } catch (IllegalStateException e) {
      throw new MuleRuntimeException(createStaticMessage(format(
                                                                "Batch Job '%s' already has an instance with id '%s'. Please upgrade the %s expression to produce unique values",
                                                                job.getName(), jobInstanceId, "job-instance-id")),
                                     e);
    }

    LOGGER.info("Created instance '{}' for batch job '{}'", jobInstance.getId(), job.getName());

    return jobInstance;
  }

  @Override
  public BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance) {
    return batchTransactionContextFactory.createTransactionContext(jobInstance);
  }

  /**
   * Splits the payload into queued records and then starts execution, sending load-phase
   * notifications around both steps.
   */
  @Override
  public BatchJobInstanceAdapter load(BatchJobInstanceAdapter jobInstance, CoreEvent event) throws MuleException {
    BatchJobAdapter job = getJobFor(jobInstance);
    jobInstance.setRecordCount(getRecordCountIfPossible(event));
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, LOAD_PHASE_BEGIN));

    BatchQueueLoader loader =
        new BatchQueueLoader(this, job.getBlockSize(), splittingStrategy, notificationDispatcher);

    try {
      jobInstance.setRecordCount(loader.splitAndLoad(job, jobInstance, event));
    } catch (Exception e) {
      // A splitting failure is recorded on the result, stored as FAILED_LOADING and sent with the
      // exception before being rethrown as a BatchException.
      BatchJobResult result = jobInstance.getResult();
      if (result instanceof BatchJobResultAdapter) {
        ((BatchJobResultAdapter) result).setLoadingPhaseException(e);
      }

      jobInstance.setStatus(BatchJobInstanceStatus.FAILED_LOADING);
      jobInstanceStore.update(jobInstance);
      notificationDispatcher.dispatch(new BatchNotification(jobInstance, e, LOAD_PHASE_FAILED));
      throw new BatchException(e, jobInstance);
    }

    try {
      startExecution(jobInstance);
      notificationDispatcher.dispatch(new BatchNotification(jobInstance, LOAD_PHASE_END));
    } catch (Exception e) {
      // If starting fails after loading, queues and failed records are released; a cleanup error
      // is only logged so the original exception is what gets rethrown.
      try {
        releaseResources(jobInstance, true);
      } catch (Exception e2) {
        LOGGER
            .error(format("Exception found while trying to release resources of instance %s of job %s. Original exception will be re-thrown",
                          jobInstance.getId(), job.getName()),
                   e2);
      }

      notificationDispatcher.dispatch(new BatchNotification(jobInstance, LOAD_PHASE_FAILED));
      throw new BatchException(e, jobInstance);
    }


    return jobInstance;
  }

  /**
   * Moves the instance to EXECUTING, starts its clock and hands it to the work manager, or
   * finishes it at once when there is nothing to process.
   */
  @Override
  public void startExecution(BatchJobInstanceAdapter jobInstance) throws MuleException {
    jobInstance.setStatus(BatchJobInstanceStatus.EXECUTING);

    // A count of zero or less goes straight to finishExecution without a refresh. For example, an
    // empty list payload loads 0 records; the caller's copy is already EXECUTING, so it becomes
    // SUCCESSFUL and on-complete is scheduled.
    if (jobInstance.getRecordCount() > 0) // instances without records are finished right away
    {
      BatchJobResult result = jobInstance.getResult();
      if (result instanceof BatchJobResultAdapter) {
        ((BatchJobResultAdapter) result).startClock();
      }

      // The work manager is told the instance is executable before the store update and the begin
      // notification.
      workManager.executable(jobInstance);
      jobInstanceStore.update(jobInstance);

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(format("Started execution of instance '%s' of job '%s'", jobInstance.getId(),
                           jobInstance.getOwnerJobName()));
      }

      notificationDispatcher.dispatch(new BatchNotification(jobInstance, JOB_PROCESS_RECORDS_BEGIN));
    } else {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(format("Instance '%s' of job '%s' has no records to process. It's execution will be finished now",
                           jobInstance.getId(), jobInstance.getOwnerJobName()));
      }

      finishExecution(jobInstance, false);
    }
  }

  /**
   * Called with the instance lock held. Any failed record makes the final status
   * FAILED_PROCESS_RECORDS, even below the job's max: with 100 records, 3 failed and no limit, the
   * instance ends FAILED_PROCESS_RECORDS.
   */
  private BatchJobInstanceAdapter processJobInstanceStatus(BatchJobInstanceAdapter jobInstance) {
    BatchJobResult result = jobInstance.getResult();
    if (result.getFailedRecords() > 0) {
      jobInstance.setStatus(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS);
    } else {
      jobInstance.setStatus(BatchJobInstanceStatus.SUCCESSFUL);
    }
    stopClock(jobInstance);
    jobInstanceStore.update(jobInstance);

    return jobInstance;
  }

  /**
   * Ends an instance: it settles the final status, then runs on-complete and cleanup on a
   * management thread.
   */
  @Override
  public BatchJobInstanceAdapter finishExecution(BatchJobInstanceAdapter jobInstance, boolean shouldRefresh)
      throws MuleException {
    try {
      // The status step runs synchronously under the lock. If the instance is no longer EXECUTING
      // it returns without scheduling anything, so with refresh on, a second concurrent finish
      // sees the status the first one stored and does nothing.
      Pair<BatchJobInstanceAdapter, Boolean> result = processJobStatusBeforeOnComplete(jobInstance, shouldRefresh);
      if (result.getRight()) {
        return result.getLeft();
      }
      jobInstance = result.getLeft();
      // The lambda needs an effectively final variable, and jobInstance was reassigned above.
      final BatchJobInstanceAdapter finalJobInstance = jobInstance;
      // The management task waits for the instance's work to stop, runs on-complete, and always
      // ends with finallyOnFinishJobInstance, whether on-complete threw or not.
      this.workManager.scheduleManagementWork(() -> {
        try {
          stopAndAwait(finalJobInstance);
          processOnComplete(finalJobInstance);
        } catch (MuleException e) {
          LOGGER.error(format("Error invoking on-complete phase for instance '%s' or job '%s'",
                              finalJobInstance.getId(), finalJobInstance.getOwnerJobName()),
                       e);
        } finally {
          finallyOnFinishJobInstance(finalJobInstance, true);
        }
      });
      return jobInstance;
    } catch (RuntimeException e) {
      finallyOnFinishJobInstance(jobInstance, true);
      throw e;
    }
  }

  private void stopAndAwait(BatchJobInstanceAdapter jobInstance) {
    workManager.awaitStop(jobInstance);
  }

  /**
   * Returns the instance plus a flag meaning already finished, skip on-complete; the flag is true
   * when the status is not EXECUTING after the optional refresh.
   */
  private Pair<BatchJobInstanceAdapter, Boolean> processJobStatusBeforeOnComplete(BatchJobInstanceAdapter jobInstance,
                                                                                  boolean shouldRefresh) {
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      if (shouldRefresh) {
        jobInstance = refresh(jobInstance);
      }
      if (jobInstance.getStatus() != BatchJobInstanceStatus.EXECUTING) {
        return new ImmutablePair<>(jobInstance, true);
      }
      return new ImmutablePair<>(processJobInstanceStatus(jobInstance), false);
    } finally {
      lock.unlock();
    }
  }

  /**
   * The store update and resource release run first. Logging and the notification sit in finally
   * so they happen even if the release throws. Failed records are kept, because
   * includeFailedRecords is false.
   */
  private void finallyOnFinishJobInstance(BatchJobInstanceAdapter jobInstance, boolean sendNotification) {
    try {
      jobInstanceStore.update(jobInstance);
      releaseResources(jobInstance, false);
    } finally {
      int notificationAction = getNotificationAction(jobInstance);
      logJobInstanceResult(jobInstance);
      if (notificationAction > 0 && sendNotification) {
        notificationDispatcher.dispatch(new BatchNotification(jobInstance, notificationAction));
      }
    }
  }

  /**
   * Failed records win over status: any failure gives JOB_PROCESS_RECORDS_FAILED. No failures and
   * a non-failure status give JOB_SUCCESSFUL. No failed records but a failure status give 0, which
   * the caller treats as no notification.
   */
  private int getNotificationAction(BatchJobInstanceAdapter jobInstance) {
    if (jobInstance.getResult().getFailedRecords() > 0) {
      return JOB_PROCESS_RECORDS_FAILED;
    } else if (!jobInstance.getStatus().isFailure()) {
      return JOB_SUCCESSFUL;
    }

    return 0;
  }

  /**
   * The result is captured before on-complete runs. If doOnComplete throws, the listeners and the
   * exception summary are skipped and the exception reaches the caller's handler.
   */
  private void processOnComplete(BatchJobInstanceAdapter jobInstance) throws MuleException {
    BatchJobResult result = jobInstance.getResult();
    doOnComplete(jobInstance);

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(format("Finished execution for instance '%s' of job '%s'. Total Records processed: %d. Successful records: %d. Failed Records: %d",
                         jobInstance.getId(), jobInstance.getOwnerJobName(), result.getProcessedRecords(),
                         result.getSuccessfulRecords(),
                         result.getFailedRecords()));
    }

    for (BatchProcessingListener listener : getListeners(jobInstance)) {
      listener.onJobFinished(jobInstance);
    }

    logExceptionsSummary(getJobFor(jobInstance), result);
  }

  private void logJobInstanceResult(BatchJobInstanceAdapter jobInstance) {
    BatchJobResult result = jobInstance.getResult();
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(format("Finished execution for instance '%s' of job '%s'. Total Records processed: %d. Successful records: %d. Failed Records: %d",
                         jobInstance.getId(), jobInstance.getOwnerJobName(), result.getProcessedRecords(),
                         result.getSuccessfulRecords(),
                         result.getFailedRecords()));
    }
  }

  /**
   * Disposes the instance's queues through a new transaction context and drops any buffered,
   * unflushed records. Failed records are cleared only on request: a failed start after loading
   * and cancel pass true, a normal finish passes false.
   */
  @Override
  public void releaseResources(BatchJobInstanceAdapter jobInstance, boolean includeFailedRecords) {
    if (includeFailedRecords) {
      jobInstanceStore.clearFailedRecords(jobInstance);
    }

    batchQueueManager.disposeQueues(createTransactionContext(jobInstance));
    queueBuffer.forget(jobInstance);
  }

  @Override
  public CoreEvent.Builder createEventBuilder(Record record, BatchJobInstanceAdapter jobInstance) {
    // Same as the three-argument form with no external completion future.
    return createEventBuilder(record, jobInstance, null);
  }

  /**
   * Starts from the instance's batch event rebuilt for its owning job. With no record, or a record
   * without payload, the message has a null value; record attributes are copied only when a
   * payload exists.
   */
  @Override
  public CoreEvent.Builder createEventBuilder(Record record, BatchJobInstanceAdapter jobInstance,
                                              CompletableFuture<Void> externalCompletion) {
    CoreEvent.Builder builder = jobInstance.getBatchEvent().asEventBuilder(getJobFor(jobInstance), externalCompletion);
    Message.Builder messageBuilder = null;

    if (record != null) {
      TypedValue<Object> payload = record.getPayload();
      TypedValue<Object> attributes = record.getAttributes();

      if (payload != null) {
        messageBuilder = Message.builder()
            .value(payload.getValue())
            .mediaType(payload.getDataType().getMediaType());

        if (attributes != null) {
          messageBuilder.attributesValue(attributes.getValue()).attributesMediaType(attributes.getDataType().getMediaType());
        }
      }
    }

    builder.message(messageBuilder != null ? messageBuilder.build() : Message.of(null));
    // Every record event exposes the instance id as a flow variable.
    builder.addVariable("batchJobInstanceId", jobInstance.getId());

    if (record != null) {
      // Carries the Record object itself; the record's own variables are then copied with their
      // data types.
      builder.addVariable("_mule_batch_INTERNAL_record", record);
      record.getAllVariables().forEach((key, value) -> builder.addVariable(key, value.getValue(), value.getDataType()));
    }

    return builder;
  }

  /**
   * Decides whether a failed record may go on to the next step or must stop the instance as
   * failed.
   */
  private void routeError(BatchTransactionContext ctx, BatchStepAdapter step, Record record) throws MuleException {
    BatchJob job = ctx.getJob();
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();

    // Strictly greater than, read from the instance that updateStatistics just gave the context.
    // With a max of 10, the tenth failure is still routed on; from the eleventh, each failing
    // record is acked and stopExecution is called, which returns early once the instance has left
    // EXECUTING.
    if (job.getMaxFailedRecords() != UNLIMITED && jobInstance.getResult().getFailedRecords() > job.getMaxFailedRecords()) {
      LOGGER.info(
                  String.format(
                                "instance '%s' of job '%s' has reached the max allowed number of failed records. Record will be added to failed list and the instance will be removed from execution pool",
                                jobInstance.getId(), jobInstance.getOwnerJobName()));
      // since we won't be moving the record to the next step, we need to Ack it in order for it not to be
      // Nack-ed by the rollback when we stop execution
      BatchUtils.singleAckAndCommitIfNecessary(ctx);
      this.stopExecution(jobInstance, true);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(format("Failed record number %d is still acceptable for instance %s of job %s. Routing to next step",
                            jobInstance.getResult().getFailedRecords(), jobInstance.getId(),
                            jobInstance.getOwnerJobName()));
      }

      // Below the limit, a failed record moves on exactly like a successful one.
      routeNext(ctx, step, record);
    }

  }

  /**
   * Stops an executing instance, either as failed or as STOPPED, and runs the stop work on a
   * management thread.
   */
  @Override
  public void stopExecution(BatchJobInstanceAdapter jobInstanceAdapter, boolean markAsFailed) throws MuleException {
    // The whole status change runs under the instance lock. It does nothing unless the stored
    // status is EXECUTING, so repeated calls, or calls after a finish, have no effect.
    withLock(getLock(jobInstanceAdapter), () -> {

      // Works on the stored copy; the argument's own status is not consulted.
      BatchJobInstanceAdapter jobInstance = refresh(jobInstanceAdapter);
      if (jobInstance.getStatus() != BatchJobInstanceStatus.EXECUTING) {
        return;
      }
      stopClock(jobInstance);

      int notification;
      if (markAsFailed) {
        jobInstance.setStatus(BatchJobInstanceStatus.FAILED_PROCESS_RECORDS);
        notification = JOB_PROCESS_RECORDS_FAILED;
      } else {
        jobInstance.setStatus(BatchJobInstanceStatus.STOPPED);
        notification = JOB_STOPPED;
      }

      jobInstanceStore.update(jobInstance);
      for (BatchProcessingListener listener : getListeners(jobInstance)) {
        listener.onJobStopped(jobInstance);
      }

      // After the lock is released, the task waits for work to stop, logs the summary, and sends
      // the stop or failure notification before running on-complete. Unlike finishExecution it
      // does not release queues, so they stay in place.
      this.workManager.scheduleManagementWork(() -> {
        stopAndAwait(jobInstance);
        logExceptionsSummary(getJobFor(jobInstance), jobInstance.getResult());
        notificationDispatcher.dispatch(new BatchNotification(jobInstance, notification));
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(format("instance %s of job %s has been stopped. Instance status is %s", jobInstance.getId(),
                             jobInstance.getOwnerJobName(), jobInstance.getStatus()));
        }
        try {
          doOnComplete(jobInstance);
        } catch (MuleException e) {
          LOGGER.error(format("Error invoking on-complete phase for instance '%s' or job '%s'",
                              jobInstance.getId(), jobInstance.getOwnerJobName()),
                       e);
        }
      });
    });
  }

  /**
   * Sets a STOPPED instance back to EXECUTING, hands it to the work manager and tells the
   * listeners.
   */
  @Override
  public void resumeExecution(BatchJobInstanceAdapter jobInstance) throws MuleException {
    // refresh job instance
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      jobInstance = refresh(jobInstance);
    } finally {
      lock.unlock();
    }


    // Any state but STOPPED throws IllegalStateException, including FAILED_PROCESS_RECORDS set by
    // a failure-triggered stop.
    if (jobInstance.getStatus() != BatchJobInstanceStatus.STOPPED) {
      throw new IllegalStateException(
                                      String.format(
                                                    "Instance '%s' of job '%s' has been requested to resume but it's on '%s' state. Only instances in state '%s' can be resumed",
                                                    jobInstance.getId(), jobInstance.getOwnerJobName(),
                                                    jobInstance.getStatus(),
                                                    BatchJobInstanceStatus.STOPPED));
    }

    // The clock restarts and JOB_PROCESS_RECORDS_BEGIN is sent again, as on first start.
    jobInstance.setStatus(BatchJobInstanceStatus.EXECUTING);
    startClock(jobInstance);
    workManager.executable(jobInstance);
    jobInstanceStore.update(jobInstance);

    for (BatchProcessingListener listener : getListeners(jobInstance)) {
      listener.onExecutableStateTransition(jobInstance);
    }

    notificationDispatcher.dispatch(new BatchNotification(jobInstance, JOB_PROCESS_RECORDS_BEGIN));
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("instance '%s' of job '%s' has been resumed", jobInstance.getId(),
                                jobInstance.getOwnerJobName()));
    }
  }

  /**
   * Only BatchJobResultAdapter results track time; other result types are left as they are.
   */
  private void stopClock(BatchJobInstanceAdapter jobInstance) {
    BatchJobResult result = jobInstance.getResult();
    if (result instanceof BatchJobResultAdapter) {
      ((BatchJobResultAdapter) result).stopClock();
    }
  }

  private void startClock(BatchJobInstanceAdapter jobInstance) {
    BatchJobResult result = jobInstance.getResult();
    if (result instanceof BatchJobResultAdapter) {
      ((BatchJobResultAdapter) result).startClock();
    }
  }

  /**
   * The exception report is built only when info logging is on.
   */
  private void logExceptionsSummary(BatchJob job, BatchJobResult jobResult) {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(new StringBuilder().append("\n")
          .append(new ExceptionsInTextBatchResultReporter().buildReport(job, jobResult))
          .toString());
    }
  }

  /**
   * stopExecution stores STOPPED and schedules the asynchronous stop work, which is not awaited
   * here. This method then sets CANCELLED on the caller's copy, clears failed records and queues,
   * and stores that copy without a refresh.
   */
  @Override
  public void cancel(BatchJobInstanceAdapter jobInstance) throws MuleException {
    stopExecution(jobInstance, false);
    jobInstance.setStatus(BatchJobInstanceStatus.CANCELLED);
    releaseResources(jobInstance, true);
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, JOB_CANCELLED));
    jobInstanceStore.update(jobInstance);

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("instance %s of job %s has been cancelled.", jobInstance.getId(), jobInstance.getOwnerJobName()));
    }
  }

  /**
   * Cancels each instance the store reports as executing, in turn; an exception from one cancel
   * stops the loop and propagates.
   */
  @Override
  public void cancelAllRunningInstance() throws MuleException {
    for (BatchJobInstanceAdapter jobInstance : jobInstanceStore.getExecutingInstances()) {
      cancel(jobInstance);
    }
  }

  /**
   * A return of 0 covers an empty queue, a missing or non-executing instance, and a queue size
   * lookup that threw MuleException alike.
   */
  @Override
  public long getSteppingQueueSize(BatchTransactionContext context) {
    BatchJobInstanceAdapter jobInstance = context.getJobInstance();
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      jobInstance = refresh(jobInstance);

      if (jobInstance == null || jobInstance.getStatus() != BatchJobInstanceStatus.EXECUTING) {
        return 0;
      }

      return getBatchQueueManager().steppingQueue(jobInstance).size(context);
    } catch (MuleException e) {
      LOGGER.error(format("Could not get stepping queue count for instance '%s' of batch job '%s'",
                          jobInstance.getId(),
                          jobInstance.getOwnerJobName()),
                   e);
      return 0;
    } finally {
      lock.unlock();
    }
  }

  /**
   * With a next step, the record's current step becomes that step and the record waits in the
   * buffer. At the end of the pipeline the step id is cleared and the record is acked.
   */
  private void routeNext(BatchTransactionContext ctx, BatchStepAdapter step, Record record)
      throws MuleException {
    BatchStep next = step.getNextStep();
    if (next != null) {
      record.setCurrentStepId(next.getName());

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(format("Queueing record back for step %s in instance %s of job %s",
                            next.getName(),
                            ctx.getJobInstance().getId(),
                            ctx.getJobInstance().getOwnerJobName()));
      }

      // the record is buffered instead of going straight into the queue; the buffer is flushed later
      this.queueBuffer.add(ctx.getJobInstance(), ctx, record);
    } else {
      record.setCurrentStepId(null);
      // if a record is leaving the pipeline, we should Ack it
      BatchUtils.singleAckAndCommitIfNecessary(ctx);
    }
  }

  /**
   * The result counters are read, changed and written under the lock on a fresh copy, so
   * concurrent blocks of one instance each build on the last stored counts. The context then gets
   * the updated copy, and the progress notification is sent after the lock is released.
   */
  private BatchJobInstanceAdapter updateStatistics(BatchTransactionContext ctx, List<Record> records) {
    BatchJobAdapter job = ctx.getJob();
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();

    // update failed and successful records
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      jobInstance = refresh(jobInstance);
      BatchJobResult result = jobInstance.getResult();
      if (result instanceof BatchJobResultAdapter) {
        ((BatchJobResultAdapter) result).updateFor(job, records);
      }
      jobInstanceStore.update(jobInstance);

    } finally {
      lock.unlock();
    }

    ctx.updateJobInstance(jobInstance);
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, PROGRESS_UPDATE));

    return jobInstance;
  }

  /**
   * Looks the instance up by owner job name and id; of the callers, only getSteppingQueueSize
   * checks the result for null.
   */
  private BatchJobInstanceAdapter refresh(BatchJobInstanceAdapter jobInstance) {
    return jobInstanceStore.getJobInstance(jobInstance.getOwnerJobName(), jobInstance.getId());
  }

  /**
   * Handles one processed block: counts it, then routes each record according to whether it failed
   * in its current step.
   */
  @Override
  public BatchJobInstanceAdapter updateStatisticsAndRoute(BatchTransactionContext ctx, List<Record> records)
      throws MuleException {
    BatchJobInstanceAdapter jobInstance = updateStatistics(ctx, records);
    BatchJobAdapter job = ctx.getJob();
    // Sized to the block size; only this block's failed records are collected.
    List<Record> failedRecords = new ArrayList<>(job.getBlockSize());

    for (Record record : records) {
      // The step is resolved from currentStepId before routing overwrites it.
      BatchStepAdapter step = job.getStepById(record.getCurrentStepId());

      if (record.isFailedFor(step)) {
        failedRecords.add(record);
        routeError(ctx, step, record);
      } else {
        routeNext(ctx, step, record);
      }
    }

    // The status is read again after routing because routeError may have stopped the instance
    // during this loop; if it is now a failure, this block's failed records are stored and the
    // context is committed.
    if (refresh(jobInstance).getStatus().isFailure()) {
      jobInstanceStore.storeFailedRecords(jobInstance, failedRecords);
      BatchUtils.commit(ctx);
    }

    // With a record count of 1000, a block that lifts processed records from 950 to 1000 triggers
    // finishExecution; at 950 the buffer is flushed instead.
    if (jobInstance.getResult().getProcessedRecords() >= jobInstance.getRecordCount()) {
      jobInstance = finishExecution(jobInstance, true);
    } else {
      jobInstance = flushSteppingQueueBuffer(jobInstance);
    }

    return jobInstance;
  }

  /**
   * For job orders and instance 42 the lock name is BATCH-JOB-orders-INSTANCE-42.
   */
  @Override
  public Lock getLock(BatchJobInstanceAdapter jobInstance) {
    return lockFactory.createLock(String.format("BATCH-JOB-%s-INSTANCE-%s", jobInstance.getOwnerJobName(), jobInstance.getId()));
  }

  /**
   * An unknown owner job is reported as a consistency error rather than returning null; load,
   * finishing and event building all depend on it.
   */
  @Override
  public BatchJobAdapter getJobFor(BatchJobInstance jobInstance) {
    BatchJobAdapter job = jobs.get(jobInstance.getOwnerJobName());
    if (job == null) {
      throw new MuleRuntimeException(createStaticMessage(format(
                                                                "Consistency error: job instance with id '%s' has owner job '%s' but such batch job couldn't be located",
                                                                jobInstance.getId(), jobInstance.getOwnerJobName())));
    }

    return job;
  }

  /**
   * Lazy mode applies when the lazyInit property is true or the context has already started. The
   * first job, while the map is still empty, triggers initializeEngine and starts the work
   * manager; a later job with the same name replaces the earlier one.
   */
  @Override
  public void registerBatchJob(BatchJobAdapter batchJob) {
    synchronized (jobs) {
      // A missing property counts as false.
      boolean lazyInit = configurationProperties.resolveBooleanProperty("mule.application.deployment.lazyInit")
          .orElse(false) || contextStarted.get();

      if (lazyInit) {
        boolean shouldInitialize = jobs.isEmpty();
        if (shouldInitialize) {
          initializeEngine();
        }

        jobs.put(batchJob.getName(), batchJob);

        if (shouldInitialize) {
          try {
            workManager.start();
          } catch (MuleException e) {
            throw new MuleRuntimeException(createStaticMessage("Unable to start work manager when registering batch job with name '%s'",
                                                               batchJob.getName()),
                                           e);
          }
        }

        return;
      }

      // In normal deployment the flow is resolved before insertion so that a duplicate can be
      // reported with both flow names. The engine is left for start or the context-start listener.
      FlowConstruct batchJobFlowConstruct = getFromAnnotatedObjectOrFail(componentLocator, batchJob);
      BatchJobAdapter previous = jobs.putIfAbsent(batchJob.getName(), batchJob);

      if (previous != null) {
        FlowConstruct previousBatchJobFlowConstruct = getFromAnnotatedObjectOrFail(componentLocator, previous);
        throw new MuleRuntimeException(createStaticMessage(format(
                                                                  "Flow '%s' contains a batch job with name '%s', but Flow '%s' has already defined such job",
                                                                  batchJobFlowConstruct.getName(), batchJob.getName(),
                                                                  previousBatchJobFlowConstruct.getName())));
      }
    }
  }

  /**
   * Returns a copy, so later registrations do not appear in it.
   */
  @Override
  public Collection<BatchJob> getBatchJobs() {
    return ImmutableList.copyOf(jobs.values());
  }

  @Override
  public Optional<BatchJob> getJob(String jobName) {
    return Optional.ofNullable(jobs.get(jobName));
  }

  /**
   * ON_COMPLETE_BEGIN is always sent; with no on-complete block, ON_COMPLETE_END follows at once.
   */
  private void doOnComplete(BatchJobInstanceAdapter jobInstance) throws MuleException {
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, ON_COMPLETE_BEGIN));

    BatchJobAdapter job = getJobFor(jobInstance);
    Processor onComplete = job.getOnCompleteBlock().orElse(null);

    if (onComplete != null) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Starting execution of onComplete phase for instance %s of job %s", jobInstance.getId(),
                                  jobInstance.getOwnerJobName()));
      }

      // Built without a record, then given an immutable snapshot of the job result as payload in
      // place of the null-valued message.
      CoreEvent event = createEventBuilder(null, jobInstance)
          .message(Message.builder().value(new ImmutableBatchJobResult(jobInstance.getResult())).build())
          .build();

      // The outcome arrives through callbacks: success sends ON_COMPLETE_END, while an exception
      // is recorded and sends ON_COMPLETE_FAILED.
      BatchProcessingTemplate template = new BatchProcessingTemplate(onComplete, muleContext) {

        @Override
        protected void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent responseEvent) throws MuleException {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Finished execution of onComplete phase for instance %s of job %s", jobInstance.getId(),
                                      jobInstance.getOwnerJobName()));
          }

          fireOnCompleteEndNotification(jobInstance);
        }

        @Override
        protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event) throws MuleException {
          BatchException batchException = BatchUtils.toBatchException(e, jobInstance);
          onCompleteException(jobInstance, batchException);
        }
      };
      template.process(jobInstance, event);
    } else {
      fireOnCompleteEndNotification(jobInstance);
    }
  }

  private void fireOnCompleteEndNotification(BatchJobInstanceAdapter jobInstance) {
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, ON_COMPLETE_END));
  }

  /**
   * Under the lock, stores the exception on the result and logs it.
   */
  private void onCompleteException(BatchJobInstanceAdapter jobInstance, Exception e) throws MuleException {
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      LOGGER.error(String.format("Exception was found during on-complete step for instance %s of job %s",
                                 jobInstance.getId(), jobInstance.getOwnerJobName()));
      LOGGER.error(buildExceptionLogMessage(e));

      BatchJobResult result = jobInstance.getResult();
      if (result instanceof BatchJobResultAdapter) {
        ((BatchJobResultAdapter) result).setOnCompletePhaseException(e);
      }

      // An existing failure status such as FAILED_PROCESS_RECORDS is kept. The change is made on
      // this copy only; in the finishExecution path, finallyOnFinishJobInstance stores it
      // afterwards.
      if (!jobInstance.getStatus().isFailure()) {
        jobInstance.setStatus(BatchJobInstanceStatus.FAILED_ON_COMPLETE);
      }

      notificationDispatcher.dispatch(new BatchNotification(jobInstance, e, ON_COMPLETE_FAILED));
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns the size for HasSize or Collection payloads and -1 for anything else, such as a single
   * object. It also returns -1 when the size lookup throws; the real count is then taken from
   * loading.
   */
  private long getRecordCountIfPossible(CoreEvent event) {
    Object payload = event.getMessage().getPayload().getValue();

    try {
      if (payload instanceof HasSize) {
        return ((HasSize) payload).getSize();
      } else if (payload instanceof Collection) {
        return ((Collection) payload).size();
      } else {
        return -1L;
      }
    } catch (Throwable t) {
      LOGGER.warn("Exception found while trying to get the record count in advanced. "
          + "Processing will continue and record count will be determined at the end of the loading phase", t);
      return -1L;
    }
  }

  /**
   * Needs muleContext set beforehand, since the scheduler base config comes from it.
   */
  private BatchRecordDispatcher createRecordDispatcher() {
    return new DefaultBatchRecordDispatcher(this, workManager, schedulerService, muleContext.getSchedulerBaseConfig(),
                                            notificationListenerRegistry);
  }

  /**
   * Uses the frequency as it is when initializeEngine runs and begins monitoring at once.
   */
  private void createAndStartHistoryExpirationMonitor() {
    this.historyExpirationMonitor =
        new DefaultHistoryExpirationMonitor(this, jobInstanceStore, historyExpirationFrequency, MILLISECONDS, muleContext);
    historyExpirationMonitor.beginMonitoring();
  }

  /**
   * Checks a snapshot of the registered jobs.
   */
  private boolean areJobsRegistered() {
    return !CollectionUtils.isEmpty(getBatchJobs());
  }

  public BatchJobInstanceStore getJobInstanceStore() {
    return jobInstanceStore;
  }

  public void setJobInstanceStore(BatchJobInstanceStore jobInstanceFactory) {
    this.jobInstanceStore = jobInstanceFactory;
  }

  public BatchQueueManager getBatchQueueManager() {
    return batchQueueManager;
  }

  public void setBatchQueueManager(BatchQueueManager batchQueueManager) {
    this.batchQueueManager = batchQueueManager;
  }

  public void setMuleContext(MuleContext context) {
    this.muleContext = context;
  }

  @Override
  public int getBlockSize(BatchJobInstance jobInstance) {
    return getJobFor(jobInstance).getBlockSize();
  }

  public BatchTransactionContextFactory getBatchTransactionContextFactory() {
    return this.batchTransactionContextFactory;
  }

  /**
   * Affects only monitors created by a later initializeEngine.
   */
  public void setHistoryExpirationFrequency(long historyExpirationFrequency) {
    this.historyExpirationFrequency = historyExpirationFrequency;
  }

  /**
   * Prefers the detailed message of the root Mule exception in the cause chain; failing that, uses
   * the full stack trace text without messages.
   */
  public static String buildExceptionLogMessage(Throwable t) {
    MuleException muleException = getRootMuleException(t);
    if (muleException != null) {
      return muleException.getDetailedMessage();
    }

    return getFullStackTraceWithoutMessages(t);
  }

  /**
   * Builds the engine when jobs are registered and it is not yet built, including after a stop;
   * the work manager is not started here.
   */
  @Override
  public void start() throws MuleException {
    if (!engineInitialized.get() && areJobsRegistered()) {
      initializeEngine();
    }
  }
}
