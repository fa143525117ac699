/*
 * Runs batch job instances from creation to final status. A new instance is stored as LOADING.
 * `load` splits the input event into records and puts them on queues, and
 * `updateStatisticsAndRoute` takes each processed block, counts results and passes records on to
 * their next step or finishes them. When every record is processed, or an instance is stopped, the
 * on-complete phase runs on management work. Before any decision that depends on an instance's
 * status, the code takes a lock named after that instance and re-reads the instance from the
 * store. Queue, dispatcher and monitor setup is delayed until the context has started and at least
 * one job is registered.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.CANCELLED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.EXECUTING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_LOADING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_ON_COMPLETE;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_PROCESS_RECORDS;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.LOADING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.STOPPED;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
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
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.commit;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.extractError;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.getFullStackTraceWithoutMessages;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.singleAckAndCommitIfNecessary;
import static com.garletia.mule.runtime.module.batch.util.BatchUtils.toBatchException;
import static java.lang.Long.parseLong;
import static java.lang.String.format;
import static java.lang.String.valueOf;
import static java.util.Optional.ofNullable;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.mule.runtime.api.config.MuleRuntimeFeature.DISABLE_EXCEPTIONS_IN_BATCH_RECORDS;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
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
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.RecordBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.SteppingQueueBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.history.DefaultHistoryExpirationMonitor;
import com.garletia.mule.runtime.module.batch.internal.engine.history.HistoryExpirationMonitor;
import com.garletia.mule.runtime.module.batch.internal.engine.queue.BatchQueueLoader;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchWorkManager;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.DefaultBatchTransactionContextFactory;
import com.garletia.mule.runtime.module.batch.internal.reporting.ErrorsInTextBatchResultReporter;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobResult;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.exception.ExceptionHelper;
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
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.core.api.context.notification.MuleContextNotificationListener;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.CoreEvent.Builder;
import org.mule.runtime.core.api.lifecycle.GracefulShutdownParticipantRegistry;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.component.ComponentUtils;
import org.mule.runtime.core.internal.profiling.InternalProfilingService;
import org.mule.runtime.core.internal.routing.split.EventToMessageSequenceSplittingStrategy;
import org.mule.runtime.core.internal.routing.split.ExpressionSplittingStrategy;
import org.mule.runtime.core.internal.routing.split.MessageSequence;
import org.mule.runtime.core.internal.routing.split.SplittingStrategy;
import org.mule.runtime.tracer.api.context.getter.MapDistributedTraceContextGetter;
import org.slf4j.Logger;

/**
 * Holds the registered jobs by name. The per-run helpers (transaction context factory, stepping
 * buffer, record dispatcher, history monitor) are built in `initializeEngine` and stay null until
 * then, so `stop` checks each one for null before using it.
 */
public class DefaultBatchEngine extends BaseBatchProcessingListenerOwner implements BatchEngine, Initialisable, Stoppable,
    Startable {

  private static final Logger LOGGER = getLogger(DefaultBatchEngine.class);
  /**
   * The value is read once, when the engine is constructed. It is parsed as milliseconds, and a
   * value that is not a number makes `parseLong` throw during construction.
   */
  private static final String MULE_BATCH_HISTORY_EXPIRATION_FREQUENCY = "mule.batch.historyExpirationFrequency";
  /**
   * Compared with `getMaxFailedRecords()` in `routeError`. A job whose limit equals this value is
   * never stopped for having too many failed records.
   */
  private static final int UNLIMITED = -1;

  /**
   * Registered in `initialise` and set back to null once the context-started event has been
   * handled, so it reacts at most once.
   */
  private MuleContextNotificationListener<MuleContextNotification> contextStartListener;
  /**
   * Built in `initialise` and handed to each `BatchQueueLoader` that `load` creates, which uses it
   * to split the incoming event into records.
   */
  private SplittingStrategy<CoreEvent, MessageSequence<?>> splittingStrategy;
  /**
   * Keyed by job name. Writes happen inside `synchronized (jobs)`, which also guards the
   * check-then-initialise steps in `registerBatchJob` and the context listener.
   */
  private final Map<String, BatchJobAdapter> jobs = new HashMap<>();

  @Inject
  private BatchWorkManager workManager;

  @Inject
  private BatchQueueManager batchQueueManager;

  @Inject
  private BatchJobInstanceStore jobInstanceStore;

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

  @Inject
  private InternalProfilingService profilingService;

  @Inject
  private FeatureFlaggingService featureFlaggingService;

  private BatchTransactionContextFactory batchTransactionContextFactory;
  private BatchRecordDispatcher recordDispatcher;
  private HistoryExpirationMonitor historyExpirationMonitor;

  /**
   * Falls back to one hour, which is 3,600,000 ms, when the system property is not set. The
   * monitor reads this field only when `initializeEngine` creates it.
   */
  private long historyExpirationFrequency = parseLong(System.getProperty(MULE_BATCH_HISTORY_EXPIRATION_FREQUENCY,
                                                                         valueOf(HOURS.toMillis(1))));

  @Inject
  private MuleContext muleContext;

  @Inject
  private GracefulShutdownParticipantRegistry gracefulShutdownParticipantRegistry;

  /**
   * Collects records routed to a next step. After each block it is flushed unless the instance
   * finishes, and `releaseResources` drops its entries for an instance.
   */
  private RecordBuffer queueBuffer;
  private BatchGracefulShutdownParticipant gracefulShutdownParticipant;
  /**
   * Set by the context-started listener. `registerBatchJob` checks it to choose between
   * initialising the engine now and only recording the job.
   */
  private final AtomicBoolean contextStarted = new AtomicBoolean(false);
  /**
   * Keeps `initializeEngine` from running twice when both `start` and the context-started listener
   * find jobs registered.
   */
  private final AtomicBoolean engineInitialized = new AtomicBoolean(false);
  /**
   * While this is true, `finallyOnFinishJobInstance` only logs `IllegalStateException`s from
   * releasing resources, because the stores may already be shutting down.
   */
  private final AtomicBoolean stopping = new AtomicBoolean(false);

  public DefaultBatchEngine() {}

  @Override
  public void initialise() throws InitialisationException {
    // The expression splitter is wrapped so that splitting an event yields a `MessageSequence`,
    // which is what `BatchQueueLoader` expects.
    splittingStrategy = new EventToMessageSequenceSplittingStrategy(new ExpressionSplittingStrategy(expressionManager));

    contextStartListener = new MuleContextNotificationListener<MuleContextNotification>() {

      @Override
      public void onNotification(MuleContextNotification notification) {
        // Other context notifications are ignored. Only the started action triggers the deferred
        // engine setup.
        if (notification.getAction().getActionId() == MuleContextNotification.CONTEXT_STARTED) {
          // Unregistering from inside the callback makes this setup run once per `initialise`.
          notificationListenerRegistry.unregisterListener(this);
          contextStartListener = null;

          // Synchronising on `jobs` keeps this check from interleaving with `registerBatchJob`. A
          // job registered afterwards sees `contextStarted` true and initialises the engine
          // itself.
          synchronized (jobs) {
            contextStarted.set(true);
            // With no jobs registered yet, the engine stays uninitialised, and the first
            // `registerBatchJob` after start does it.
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
   * Builds the per-run collaborators in dependency order. The buffer and dispatcher receive this
   * engine, the dispatcher's listener is attached to both the queue manager and the store, and
   * only then is the engine marked initialised.
   */
  private void initializeEngine() {
    // Cleared so that an engine restarted after `stop` raises release errors again instead of only
    // logging them.
    stopping.set(false);
    batchTransactionContextFactory = new DefaultBatchTransactionContextFactory(this);
    queueBuffer =
        new SteppingQueueBuffer(this,
                                featureFlaggingService.isEnabled(DISABLE_EXCEPTIONS_IN_BATCH_RECORDS));
    recordDispatcher = createRecordDispatcher();
    recordDispatcher.start();
    // The same listener is attached to the queue manager and the instance store so the dispatcher
    // hears processing events from both. `stop` detaches it from both.
    batchQueueManager.addBatchProcessingListener(recordDispatcher.getListener());
    jobInstanceStore.addBatchProcessingListener(recordDispatcher.getListener());
    createAndStartHistoryExpirationMonitor();
    registerGracefulShutdownParticipant();
    engineInitialized.set(true);
  }

  @Override
  public void stop() throws MuleException {
    // Set first so that instances finishing while the helpers are torn down only log release
    // failures.
    stopping.set(true);
    unregisterGracefulShutdownParticipant();
    if (recordDispatcher != null) {
      recordDispatcher.stop();
    }

    if (batchTransactionContextFactory != null) {
      // Closes and rolls back the transaction contexts created through this factory before the
      // queues they refer to are abandoned.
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

    // Both flags are cleared so a later `start` with registered jobs builds fresh helpers through
    // `initializeEngine`.
    contextStarted.set(false);
    engineInitialized.set(false);
  }

  /**
   * Writes buffered next-step records out for the instance, then returns the copy re-read from the
   * store, because the flush may have changed stored state.
   */
  private BatchJobInstanceAdapter flushSteppingQueueBuffer(BatchJobInstanceAdapter jobInstance) {
    queueBuffer.flush(jobInstance);
    return refresh(jobInstance);
  }

  @Override
  public BatchJobInstanceAdapter createNewJobInstance(BatchJobAdapter job, CoreEvent event) {
    // The job decides the id from the event. Storing a second instance with the same id makes the
    // store throw `IllegalStateException`, which is reported below as a non-unique job-instance-id
    // expression.
    String jobInstanceId = job.generateJobInstanceId(event);
    DefaultBatchJobInstance jobInstance = new DefaultBatchJobInstance(jobInstanceId, job.getName(), event);
    jobInstance.setStatus(LOADING);
    // The stepping queue is looked up, and possibly created, here so its name is stored with the
    // instance before loading starts.
    jobInstance.setQueueName(batchQueueManager.steppingQueue(jobInstance).getQueueName());
    try {
      jobInstanceStore.store(jobInstance);
    } catch (IllegalStateException e) {
      throw new MuleRuntimeException(createStaticMessage(format("Batch Job '%s' already has an instance with id '%s'. Please upgrade the %s expression to produce unique values",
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
   * Loads the instance's records and starts execution. Each failure path releases the instance's
   * resources, including stored failed records, dispatches LOAD_PHASE_FAILED and throws a
   * `BatchException` that wraps the original cause.
   */
  @Override
  public BatchJobInstanceAdapter load(BatchJobInstanceAdapter jobInstance, CoreEvent event)
      throws MuleException {
    BatchJobAdapter job = getJobFor(jobInstance);

    // This is a first estimate taken from the payload, or -1 when it cannot be known. The count
    // returned by `splitAndLoad` replaces it.
    jobInstance.setRecordCount(getRecordCountIfPossible(event));
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, LOAD_PHASE_BEGIN));
    BatchQueueLoader loader =
        new BatchQueueLoader(this, job.getBlockSize(), splittingStrategy, notificationDispatcher,
                             profilingService.getCoreEventTracer());

    try {
      // `splitAndLoad` returns the number of records actually queued, and that number is what
      // `startExecution` and the finish check compare against.
      jobInstance.setRecordCount(loader.splitAndLoad(job, jobInstance, event));
    } catch (Exception e) {
      BatchJobResult result = jobInstance.getResult();
      if (result instanceof BatchJobResultAdapter) {
        ((BatchJobResultAdapter) result).setLoadingPhaseError(extractError(e));
      }
      // Only a failure in splitting and loading marks FAILED_LOADING and persists it. A failure in
      // `startExecution` below keeps whatever status was already set.
      jobInstance.setStatus(FAILED_LOADING);
      jobInstanceStore.update(jobInstance);

      try {
        // An error while releasing is logged and swallowed, so the loader's exception is the one
        // the caller sees.
        releaseResources(jobInstance, true);
      } catch (Exception e2) {

        LOGGER.atError().setCause(e2)
            .log("Exception found while trying to release resources of instance {} of job {}. Original exception will be re-thrown",
                 jobInstance.getId(), job.getName());
      }

      notificationDispatcher.dispatch(new BatchNotification(jobInstance, e, LOAD_PHASE_FAILED));

      throw new BatchException(e, jobInstance);
    }

    // LOAD_PHASE_END is dispatched only after execution has started. For an empty load, that start
    // has already run `finishExecution`.
    try {
      startExecution(jobInstance);
      notificationDispatcher.dispatch(new BatchNotification(jobInstance, LOAD_PHASE_END));
      return jobInstance;
    } catch (Exception e) {
      try {
        releaseResources(jobInstance, true);
      } catch (Exception e2) {

        LOGGER.atError().setCause(e2)
            .log("Exception found while trying to release resources of instance {} of job {}. Original exception will be re-thrown",
                 jobInstance.getId(), job.getName());
      }

      notificationDispatcher.dispatch(new BatchNotification(jobInstance, e, LOAD_PHASE_FAILED));

      throw new BatchException(e, jobInstance);
    }
  }

  /**
   * Makes the instance EXECUTING. With records, it starts the clock and hands the instance to the
   * work manager. With none, it finishes at once, so an empty input still reaches the on-complete
   * phase.
   */
  @Override
  public void startExecution(BatchJobInstanceAdapter jobInstance) throws MuleException {
    jobInstance.setStatus(EXECUTING);
    if (jobInstance.getRecordCount() > 0) {
      BatchJobResult result = jobInstance.getResult();
      if (result instanceof BatchJobResultAdapter) {
        ((BatchJobResultAdapter) result).startClock();
      }

      // `executable` is called before the store update, and the work manager then takes over
      // processing of the instance's queued records.
      workManager.executable(jobInstance);

      jobInstanceStore.update(jobInstance);

      LOGGER.info("Started execution of instance '{}' of job '{}'", jobInstance.getId(), jobInstance.getOwnerJobName());
      notificationDispatcher.dispatch(new BatchNotification(jobInstance, JOB_PROCESS_RECORDS_BEGIN));
    } else {
      LOGGER.info("Instance '{}' of job '{}' has no records to process. It's execution will be finished now", jobInstance.getId(),
                  jobInstance.getOwnerJobName());
      // we need to update the job instance as there are changes like the record count
      jobInstanceStore.update(jobInstance);
      // Passing true makes `finishExecution` re-read the instance under its lock before deciding
      // whether it is still EXECUTING.
      finishExecution(jobInstance, true);
    }
  }

  /**
   * Any failed record sets the final status. For example, 100 processed and 1 failed gives
   * FAILED_PROCESS_RECORDS, and 0 failed gives SUCCESSFUL. The clock is stopped and the instance
   * persisted in either case.
   */
  private BatchJobInstanceAdapter processJobInstanceStatus(BatchJobInstanceAdapter jobInstance) {
    BatchJobResult result = jobInstance.getResult();
    if (result.getFailedRecords() > 0) {
      jobInstance.setStatus(FAILED_PROCESS_RECORDS);
    } else {
      jobInstance.setStatus(SUCCESSFUL);
    }

    stopClock(jobInstance);
    jobInstanceStore.update(jobInstance);
    return jobInstance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BatchJobInstanceAdapter finishExecution(BatchJobInstanceAdapter jobInstance, boolean shouldRefresh)
      throws MuleException {
    // Fixes the final status under the lock, then runs the on-complete phase on management work.
    // If scheduling that work throws, the outer catch still persists the instance, releases its
    // resources and logs and notifies the result before rethrowing.
    try {
      Pair<BatchJobInstanceAdapter, Boolean> result = processJobStatusBeforeOnComplete(jobInstance, shouldRefresh);
      jobInstance = result.getLeft();

      // True means the instance was no longer EXECUTING, so another path has already ended it and
      // the on-complete phase must not run a second time.
      if (result.getRight()) {
        return jobInstance;
      }

      BatchJobInstanceAdapter finalJobInstance = jobInstance;

      // Paired with `notifyOnCompleteFinished`, which runs either in the inner finally of the
      // scheduled work or in `handleOnCompleteSchedulingFailure`.
      notifyOnCompleteStarting(finalJobInstance);

      try {
        workManager.scheduleManagementWork(() -> {
          try {
            // Waits for this instance's record workers to stop before on-complete runs, so the
            // result it reports no longer changes.
            stopAndAwait(finalJobInstance);
            processOnComplete(finalJobInstance);
          } catch (MuleException e) {
            // Exception at onComplete is recorded at DefaultBatchEngine.onCompleteException();
            LOGGER.atError().setCause(e).log("Error invoking on-complete phase for instance '{}' or job '{}'",
                                             finalJobInstance.getId(), finalJobInstance.getOwnerJobName());
          } finally {
            try {
              // Runs even when on-complete fails. The nested finally makes sure the finished
              // notice is sent even if persisting or releasing throws.
              finallyOnFinishJobInstance(finalJobInstance, true);
            } finally {
              notifyOnCompleteFinished(finalJobInstance);
            }
          }
        });
      } catch (RuntimeException schedulingFailure) {
        // The returned exception is rethrown and then caught by the outer catch, which runs
        // `finallyOnFinishJobInstance` for the instance.
        throw handleOnCompleteSchedulingFailure(finalJobInstance, schedulingFailure);
      }

      return jobInstance;
    } catch (RuntimeException e) {
      finallyOnFinishJobInstance(jobInstance, true);
      throw e;
    }
  }

  private void stopAndAwait(BatchJobInstanceAdapter jobInstance) {
    workManager.awaitStop(jobInstance);
  }

  private void notifyOnCompleteStarting(BatchJobInstanceAdapter jobInstance) {
    BatchJobAdapter job = getJobFor(jobInstance);
    // Only `DefaultBatchJob` instances are told that on-complete is starting. Other job types are
    // skipped.
    if (job instanceof DefaultBatchJob defaultJob) {
      defaultJob.notifyOnCompleteStarting(jobInstance.getId());
    }
  }

  private void notifyOnCompleteFinished(BatchJobInstanceAdapter jobInstance) {
    BatchJobAdapter job = getJobFor(jobInstance);
    if (job instanceof DefaultBatchJob defaultJob) {
      defaultJob.notifyOnCompleteFinished(jobInstance.getId());
    }
  }

  /**
   * Sends the finished notice that the unscheduled work would have sent, so a start notice is not
   * left without its finish. It returns the same exception for the caller to throw.
   */
  private RuntimeException handleOnCompleteSchedulingFailure(BatchJobInstanceAdapter jobInstance, RuntimeException schedulingFailure) {
    LOGGER.atError().setCause(schedulingFailure).log("Failed to schedule on-complete work for instance '{}' of job '{}'",
                                                     jobInstance.getId(), jobInstance.getOwnerJobName());
    notifyOnCompleteFinished(jobInstance);
    return schedulingFailure;
  }

  /**
   * Returns the instance to use, paired with a flag that is true when finishing should stop here
   * because the status is no longer EXECUTING. When the status is EXECUTING, the final status is
   * fixed and persisted while the lock is held.
   */
  private Pair<BatchJobInstanceAdapter, Boolean> processJobStatusBeforeOnComplete(BatchJobInstanceAdapter jobInstance,
                                                                                  boolean shouldRefresh) {
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      if (shouldRefresh) {
        jobInstance = refresh(jobInstance);
      }

      if (jobInstance.getStatus() != EXECUTING) {
        // This can happen if a stop method is called.
        return new ImmutablePair<>(jobInstance, true);
      }

      return new ImmutablePair<>(processJobInstanceStatus(jobInstance), false);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Persists the instance and releases its queues and buffer. Stored failed records are kept. The
   * finally block logs the totals even if release fails, and notifies when `sendNotification` is
   * true and a notification code applies.
   */
  private void finallyOnFinishJobInstance(BatchJobInstanceAdapter jobInstance, boolean sendNotification) {
    try {
      jobInstanceStore.update(jobInstance);
      releaseResources(jobInstance, false);
    } catch (IllegalStateException e) {
      // Release errors are swallowed only while the engine is stopping. Otherwise they propagate
      // after the finally block has run.
      if (stopping.get()) {
        LOGGER.debug("Error on releasing resources probably because batch engine is stopping", e);
      } else {
        throw e;
      }
    } finally {
      int notificationAction = getNotificationAction(jobInstance);
      logJobInstanceResult(jobInstance);
      if (notificationAction > 0 && sendNotification) {
        notificationDispatcher.dispatch(new BatchNotification(jobInstance, notificationAction));
      }
    }
  }

  /**
   * Any failed record gives JOB_PROCESS_RECORDS_FAILED. With no failed records, a non-failure
   * status gives JOB_SUCCESSFUL, and a failure status such as FAILED_ON_COMPLETE gives 0, which
   * the caller reads as no notification.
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
   * Runs the on-complete block, then calls `onJobFinished` on each listener and logs the error
   * report. `result` is read before on-complete, from the same instance object.
   */
  private void processOnComplete(BatchJobInstanceAdapter jobInstance) throws MuleException {
    BatchJobResult result = jobInstance.getResult();
    doOnComplete(jobInstance);

    LOGGER.info("Finishing execution for instance '{}' of job '{}'.", jobInstance.getId(), jobInstance.getOwnerJobName());

    for (BatchProcessingListener listener : getListeners(jobInstance)) {
      listener.onJobFinished(jobInstance);
    }

    logErrorsSummary(getJobFor(jobInstance), result);
  }

  private void logJobInstanceResult(BatchJobInstanceAdapter jobInstance) {
    BatchJobResult result = jobInstance.getResult();
    LOGGER.info("Finished execution for instance '{}' of job '{}'. Total Records processed: {}. Successful records: {}. Failed Records: {}",
                jobInstance.getId(), jobInstance.getOwnerJobName(),
                result.getProcessedRecords(),
                result.getSuccessfulRecords(),
                result.getFailedRecords());
  }

  /**
   * With `includeFailedRecords`, the stored failed records are also cleared. That is done on load
   * failure and cancel, but not at a normal finish.
   */
  @Override
  public void releaseResources(BatchJobInstanceAdapter jobInstance, boolean includeFailedRecords) {
    if (includeFailedRecords) {
      jobInstanceStore.clearFailedRecords(jobInstance);
    }
    // A new transaction context is created here just for disposing the instance's queues.
    batchQueueManager.disposeQueues(createTransactionContext(jobInstance));
    queueBuffer.forget(jobInstance);
  }

  @Override
  public Builder createEventBuilder(Record record, BatchJobInstanceAdapter jobInstance) {
    return createEventBuilder(record, jobInstance, null);
  }

  /**
   * Starts from the instance's batch event. A record's payload and attributes become the message
   * with their media types. A null record or null payload gives a message with a null value, which
   * `doOnComplete` relies on before setting its own message.
   */
  @Override
  public Builder createEventBuilder(Record record, BatchJobInstanceAdapter jobInstance,
                                    CompletableFuture<Void> externalCompletion) {
    Builder builder = jobInstance.getBatchEvent().asEventBuilder(getJobFor(jobInstance), externalCompletion);

    Message.Builder messageBuilder = null;
    if (record != null) {
      TypedValue<Object> payload = record.getPayload();
      TypedValue<Object> attributes = record.getAttributes();

      if (payload != null) {
        messageBuilder =
            Message.builder()
                .value(payload.getValue())
                .mediaType(payload.getDataType().getMediaType());

        if (attributes != null) {
          messageBuilder.attributesValue(attributes.getValue()).attributesMediaType(attributes.getDataType().getMediaType());
        }
      }
    }

    // The security context of the event that created the instance is carried onto each event built
    // for its records.
    builder.securityContext(jobInstance.getBatchEvent().getSecurityContext().orElse(null));

    builder
        .message(messageBuilder != null ? messageBuilder.build() : Message.of(null))
        .addVariable("batchJobInstanceId", jobInstance.getId());

    if (record != null) {
      // The record itself is attached under an internal variable, and then each of its own
      // variables is copied onto the event.
      builder.addVariable("_mule_batch_INTERNAL_record", record);
      record.getAllVariables().forEach(builder::addVariable);
    }

    return builder;
  }

  /**
   * The instance's failed count already includes this block, because `updateStatistics` runs
   * before routing. Using strict `>` with a limit of 2 means a count of 2 keeps routing and a
   * count of 3 stops the instance as failed.
   */
  private void routeError(BatchTransactionContext ctx, BatchStepAdapter step, Record record) throws MuleException {
    BatchJob job = ctx.getJob();
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();

    if (job.getMaxFailedRecords() != UNLIMITED && jobInstance.getResult().getFailedRecords() > job.getMaxFailedRecords()) {
      LOGGER.info("instance '{}' of job '{}' has reached the max allowed number of failed records. Record will be added to failed list and the instance will be removed from execution pool",
                  jobInstance.getId(), jobInstance.getOwnerJobName());
      // The record is acknowledged here and not sent to another step, because the instance is
      // leaving the execution pool.
      singleAckAndCommitIfNecessary(ctx);
      stopExecution(jobInstance, true);
    } else {
      LOGGER.debug("Failed record number {} is still acceptable for instance {} of job {}. Routing to next step",
                   jobInstance.getResult().getFailedRecords(), jobInstance.getId(), jobInstance.getOwnerJobName());
      routeNext(ctx, step, record);
    }
  }

  /**
   * Pauses an executing instance as STOPPED without running on-complete or releasing queues, so
   * `resumeExecution` can pick it up later. Waiting for workers and sending JOB_STOPPED happen on
   * management work.
   */
  @Override
  public void stopResumableExecution(BatchJobInstanceAdapter jobInstanceAdapter) {
    Lock lock = getLock(jobInstanceAdapter);
    lock.lock();
    try {
      BatchJobInstanceAdapter jobInstance = refresh(jobInstanceAdapter);
      // Re-reading under the lock means a stop racing a finish or another stop only acts when the
      // stored status is still EXECUTING.
      if (jobInstance.getStatus() != EXECUTING) {
        // This can happen if a stop method is called.
        return;
      }
      stopClock(jobInstance);

      jobInstance.setStatus(STOPPED);
      jobInstanceStore.update(jobInstance);

      for (BatchProcessingListener listener : getListeners(jobInstance)) {
        listener.onJobStopped(jobInstance);
      }

      this.workManager.scheduleManagementWork(() -> {
        stopAndAwait(jobInstance);
        logErrorsSummary(getJobFor(jobInstance), jobInstance.getResult());
        notificationDispatcher.dispatch(new BatchNotification(jobInstance, JOB_STOPPED));
      });
    } finally {
      lock.unlock();
    }
  }

  /**
   * Ends an executing instance as FAILED_PROCESS_RECORDS when `markAsFailed` is true, or as
   * STOPPED otherwise, and then runs on-complete. Only the failed case persists the instance and
   * releases its resources afterwards, with no further job notification because
   * JOB_PROCESS_RECORDS_FAILED has already been sent.
   */
  @Override
  public void stopExecution(BatchJobInstanceAdapter jobInstanceAdapter, boolean markAsFailed) {
    // Given a value on each branch below so the scheduled work can capture it as final.
    final int notification;

    Lock lock = getLock(jobInstanceAdapter);
    lock.lock();
    try {
      BatchJobInstanceAdapter jobInstance = refresh(jobInstanceAdapter);
      if (jobInstance.getStatus() != EXECUTING) {
        // This can happen if a stop method is called.
        return;
      }
      stopClock(jobInstance);

      if (markAsFailed) {
        jobInstance.setStatus(FAILED_PROCESS_RECORDS);
        notification = JOB_PROCESS_RECORDS_FAILED;
      } else {
        jobInstance.setStatus(STOPPED);
        notification = JOB_STOPPED;
      }

      jobInstanceStore.update(jobInstance);

      BatchJobInstanceAdapter finalJobInstance = jobInstance;

      // Sent while still holding the lock and before listeners and scheduling, so a scheduling
      // failure can still pair it through `handleOnCompleteSchedulingFailure`.
      notifyOnCompleteStarting(finalJobInstance);

      for (BatchProcessingListener listener : getListeners(jobInstance)) {
        listener.onJobStopped(jobInstance);
      }

      try {
        this.workManager.scheduleManagementWork(() -> {
          try {
            // The stop notification is dispatched only after the instance's workers have stopped,
            // and on-complete runs after that.
            stopAndAwait(finalJobInstance);
            logErrorsSummary(getJobFor(finalJobInstance), finalJobInstance.getResult());
            notificationDispatcher.dispatch(new BatchNotification(finalJobInstance, notification));
            LOGGER.info("instance {} of job {} has been stopped. Instance status is {}", finalJobInstance.getId(),
                        finalJobInstance.getOwnerJobName(), finalJobInstance.getStatus());

            try {
              doOnComplete(finalJobInstance);
            } catch (MuleException e) {
              // Exception at onComplete is recorded at DefaultBatchEngine.onCompleteException();
              LOGGER.atError().setCause(e).log("Error invoking on-complete phase for instance '{}' or job '{}'",
                                               finalJobInstance.getId(), finalJobInstance.getOwnerJobName());
            } finally {
              // An instance marked as failed runs its on-finish process right here
              if (markAsFailed) {
                finallyOnFinishJobInstance(finalJobInstance, false);
              }
            }
          } finally {
            notifyOnCompleteFinished(finalJobInstance);
          }
        });
      } catch (RuntimeException schedulingFailure) {
        throw handleOnCompleteSchedulingFailure(finalJobInstance, schedulingFailure);
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Only a STOPPED instance can be resumed. Any other stored status throws
   * `IllegalStateException`. The status is read under the lock, but the change to EXECUTING and
   * everything after it run after the lock is released.
   */
  @Override
  public void resumeExecution(BatchJobInstanceAdapter jobInstance) throws MuleException {
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      jobInstance = refresh(jobInstance);
    } finally {
      lock.unlock();
    }

    if (jobInstance.getStatus() != STOPPED) {
      throw new IllegalStateException(format("Instance '%s' of job '%s' has been requested to resume but it's on '%s' state. Only instances in state '%s' can be resumed",
                                             jobInstance.getId(), jobInstance.getOwnerJobName(), jobInstance.getStatus(), STOPPED));
    }

    jobInstance.setStatus(EXECUTING);
    // Restarts the clock that the stop path stopped, so execution time keeps adding up across the
    // stop.
    startClock(jobInstance);

    // The instance goes back to the work manager before the store update, as in `startExecution`.
    workManager.executable(jobInstance);

    jobInstanceStore.update(jobInstance);

    for (BatchProcessingListener listener : getListeners(jobInstance)) {
      listener.onExecutableStateTransition(jobInstance);
    }

    notificationDispatcher.dispatch(new BatchNotification(jobInstance, JOB_PROCESS_RECORDS_BEGIN));
    LOGGER.info("instance '{}' of job '{}' has been resumed", jobInstance.getId(), jobInstance.getOwnerJobName());
  }

  /**
   * Clock control exists only on `BatchJobResultAdapter` results. Any other result type is left
   * untouched.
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

  private void logErrorsSummary(BatchJob job, BatchJobResult jobResult) {
    // The report starts on a new line so it appears as its own block in the log.
    LOGGER.atInfo().log("\n{}", new ErrorsInTextBatchResultReporter().buildReport(job, jobResult));
  }

  /**
   * Calls `stopExecution` without the failed flag, which does nothing if the instance is not
   * EXECUTING, and then marks the caller's instance CANCELLED anyway. It releases resources
   * including stored failed records, notifies, and persists the CANCELLED status last.
   */
  @Override
  public void cancel(BatchJobInstanceAdapter jobInstance) throws MuleException {
    stopExecution(jobInstance, false);
    jobInstance.setStatus(CANCELLED);
    releaseResources(jobInstance, true);
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, JOB_CANCELLED));
    jobInstanceStore.update(jobInstance);
    LOGGER.info("instance {} of job {} has been cancelled.", jobInstance.getId(), jobInstance.getOwnerJobName());
  }

  @Override
  public void cancelAllRunningInstance() throws MuleException {
    // Instances are cancelled one at a time, and an exception from one ends the loop for the rest.
    for (BatchJobInstanceAdapter jobInstance : jobInstanceStore.<BatchJobInstanceAdapter>getExecutingInstances()) {
      cancel(jobInstance);
    }
  }

  /**
   * Returns 0 when the instance is no longer in the store, is not EXECUTING, or its queue size
   * cannot be read.
   */
  @Override
  public long getSteppingQueueSize(BatchTransactionContext context) {
    BatchJobInstanceAdapter jobInstance = context.getJobInstance();
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      jobInstance = refresh(jobInstance);
      if (jobInstance == null || jobInstance.getStatus() != EXECUTING) {
        return 0;
      }

      return getBatchQueueManager().steppingQueue(jobInstance).size(context);
    } catch (MuleException e) {
      LOGGER.atError().setCause(e)
          .log("Could not get stepping queue count for instance '{}' of batch job '{}'", jobInstance.getId(),
               jobInstance.getOwnerJobName());
      return 0;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns null, not an empty list, when the instance is missing, not EXECUTING, or polling
   * fails. Otherwise it returns the next block polled from the instance's stepping queue.
   */
  @Override
  public List<Record> getBlockFrom(BatchTransactionContext context) {
    BatchJobInstanceAdapter jobInstance = context.getJobInstance();
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      jobInstance = refresh(jobInstance);
      if (jobInstance == null || jobInstance.getStatus() != EXECUTING) {
        return null;
      }

      return getBatchQueueManager().steppingQueue(jobInstance).poll(context);
    } catch (MuleException e) {
      LOGGER.atError().setCause(e)
          .log("Could not get records for job instance id '{}' of batch job '{}'", jobInstance.getId(),
               jobInstance.getOwnerJobName());
      return null;
    } finally {
      lock.unlock();
    }
  }

  /**
   * A record with a next step is tagged with that step's name and buffered for the stepping queue.
   * A record at the last step has its step id cleared and is acknowledged, which ends its
   * processing.
   */
  private void routeNext(BatchTransactionContext ctx, BatchStepAdapter step, Record record)
      throws MuleException {
    BatchStep next = step.getNextStep();
    if (next != null) {
      record.setCurrentStepId(next.getName());
      LOGGER.debug("Queueing record back for step {} in instance {} of job {}", next.getName(), ctx.getJobInstance().getId(),
                   ctx.getJobInstance().getOwnerJobName());
      queueBuffer.add(ctx.getJobInstance(), ctx, record);
    } else {
      record.setCurrentStepId(null);
      singleAckAndCommitIfNecessary(ctx);
    }
  }

  /**
   * Applies a block's outcome to the stored counters. Re-reading inside the lock makes concurrent
   * blocks of one instance each add to the latest stored totals. The context then gets the fresh
   * copy, and a progress notification is sent after the lock is released.
   */
  private BatchJobInstanceAdapter updateStatistics(BatchTransactionContext ctx, List<Record> records) {
    BatchJobAdapter job = ctx.getJob();
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      // refresh inside lock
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

  private BatchJobInstanceAdapter refresh(BatchJobInstanceAdapter jobInstance) {
    // Reads the stored copy by owner job name and id. Callers that allow for it check for null.
    return jobInstanceStore.getJobInstance(jobInstance.getOwnerJobName(), jobInstance.getId());
  }

  /**
   * Handles a processed block. It updates counters, routes each record by its current step, stores
   * failed records if routing left the instance in a failure status, and then either finishes the
   * instance or flushes buffered records. For example, with a record count of 1000, finishing
   * starts once 1000 or more records have been processed.
   */
  @Override
  public BatchJobInstanceAdapter updateStatisticsAndRoute(BatchTransactionContext ctx, List<Record> records)
      throws MuleException {
    Lock lock = getLock(ctx.getJobInstance());
    try {
      lock.lock();

      BatchJobInstanceAdapter jobInstance = updateStatistics(ctx, records);
      BatchJobAdapter job = ctx.getJob();
      // The list is sized to the job's block size, since one block holds at most that many
      // records.
      List<Record> failedRecords = new ArrayList<>(job.getBlockSize());
      for (Record record : records) {
        BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
        if (record.isFailedFor(step)) {
          failedRecords.add(record);
          routeError(ctx, step, record);
        } else {
          routeNext(ctx, step, record);
        }
      }

      // This reads the stored status after routing, because `routeError` may have stopped the
      // instance as failed during the loop.
      if (refresh(jobInstance).getStatus().isFailure()) {
        jobInstanceStore.storeFailedRecords(jobInstance, failedRecords);
        commit(ctx);
      }

      // The comparison uses the copy returned by `updateStatistics`, whose processed count already
      // includes this block.
      if (jobInstance.getResult().getProcessedRecords() >= jobInstance.getRecordCount()) {
        jobInstance = finishExecution(jobInstance, true);
      } else {
        jobInstance = flushSteppingQueueBuffer(jobInstance);
      }
      return jobInstance;
    } finally {
      lock.unlock();
    }
  }

  @Override
  public Lock getLock(BatchJobInstanceAdapter jobInstance) {
    // Lock identity comes only from the job name and instance id. For example, job `orders` with
    // instance `42` gives `BATCH-JOB-orders-INSTANCE-42`, so every call for one instance uses a
    // lock of the same name.
    return lockFactory.createLock(format("BATCH-JOB-%s-INSTANCE-%s", jobInstance.getOwnerJobName(), jobInstance.getId()));
  }

  @Override
  public BatchJobAdapter getJobFor(BatchJobInstance jobInstance) {
    // An instance whose owner job is not registered is reported as a consistency error instead of
    // returning null.
    BatchJobAdapter job = jobs.get(jobInstance.getOwnerJobName());

    if (job == null) {
      throw new MuleRuntimeException(createStaticMessage(format("Consistency error: job instance with id '%s' has owner job '%s' but such batch job couldn't be located",
                                                                jobInstance.getId(), jobInstance.getOwnerJobName())));
    }

    return job;
  }

  /**
   * Before the context starts, jobs are only recorded, and a second job with the same name is
   * rejected, naming both flows. After the context starts, the first registration initialises the
   * engine and starts the work manager, and later ones put the job into the map.
   */
  @Override
  public void registerBatchJob(BatchJobAdapter batchJob) {
    synchronized (jobs) {
      if (contextStarted.get()) {
        // An empty map here means this is the first job since the context started, so the engine
        // is initialised now.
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
      } else {
        // The owning flow is looked up before the duplicate check, so it is available for the
        // error message.
        FlowConstruct batchJobFlowConstruct = ComponentUtils.getFromAnnotatedObjectOrFail(componentLocator, batchJob);
        BatchJobAdapter previous = jobs.putIfAbsent(batchJob.getName(), batchJob);
        if (previous != null) {
          FlowConstruct previousBatchJobFlowConstruct = ComponentUtils.getFromAnnotatedObjectOrFail(componentLocator, previous);
          throw new MuleRuntimeException(createStaticMessage(format("Flow '%s' contains a batch job with name '%s', but Flow '%s' has already defined such job",
                                                                    batchJobFlowConstruct.getName(), batchJob.getName(),
                                                                    previousBatchJobFlowConstruct.getName())));
        }
      }
    }
  }

  @Override
  public Collection<BatchJob> getBatchJobs() {
    // Returns an unmodifiable copy, so later registrations do not show up in a collection already
    // handed out.
    return List.<BatchJob>copyOf(jobs.values());
  }

  @Override
  public Optional<BatchJob> getJob(String jobName) {
    return ofNullable(jobs.get(jobName));
  }

  /**
   * Triggers the onComplete phase of a batch job instance
   *
   * @param jobInstance the batch job instance which is completing
   * @throws MuleException
   */
  private void doOnComplete(final BatchJobInstanceAdapter jobInstance) throws MuleException {
    // ON_COMPLETE_BEGIN is sent whether or not the job defines an on-complete block. Without one,
    // ON_COMPLETE_END follows at once.
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, ON_COMPLETE_BEGIN));

    BatchJobAdapter job = getJobFor(jobInstance);
    Processor onComplete = job.getOnCompleteBlock().orElse(null);

    if (onComplete != null) {
      LOGGER.info("Starting execution of onComplete phase for instance {} of job {}", jobInstance.getId(),
                  jobInstance.getOwnerJobName());
      // Built without a record, so the message starts out null and is replaced by an immutable
      // copy of the instance's result.
      CoreEvent event = createEventBuilder(null, jobInstance)
          .message(Message.builder().value(new ImmutableBatchJobResult(jobInstance.getResult())).build())
          .build();

      // The serialized span stored with the batch event is injected into the new event's context,
      // so on-complete tracing continues the instance's trace.
      profilingService.getCoreEventTracer().injectDistributedTraceContext(event.getContext(),
                                                                          new MapDistributedTraceContextGetter(jobInstance
                                                                              .getBatchEvent()
                                                                              .getSerializedBatchJobInstanceSpan()));

      BatchProcessingTemplate template =
          new BatchProcessingTemplate(onComplete, job.getLocation(), muleContext.getFlowTraceManager(),
                                      muleContext.getStreamCloserService()) {

            @Override
            protected void onSuccess(BatchJobInstanceAdapter jobInstance,
                                     CoreEvent responseEvent)
                throws MuleException {
              LOGGER.info("Finished execution of onComplete phase for instance {} of job {}", jobInstance.getId(),
                          jobInstance.getOwnerJobName());
              fireOnCompleteEndNotification(jobInstance);
            }

            @Override
            protected void onException(BatchJobInstanceAdapter jobInstance, Exception e,
                                       CoreEvent event)
                throws MuleException {

              // The failure is converted to a `BatchException` and recorded on the instance by
              // `onCompleteException`.
              BatchException batchException = toBatchException(e, jobInstance);
              onCompleteException(jobInstance, batchException);
            }
          };

      template.process(jobInstance, event, profilingService.getCoreEventTracer());
    } else {
      fireOnCompleteEndNotification(jobInstance);
    }
  }

  private void fireOnCompleteEndNotification(BatchJobInstanceAdapter jobInstance) {
    notificationDispatcher.dispatch(new BatchNotification(jobInstance, ON_COMPLETE_END));
  }

  /**
   * Records an on-complete failure under the instance lock. It stores the extracted error on the
   * result and sets FAILED_ON_COMPLETE only when the status is not already a failure, so
   * FAILED_PROCESS_RECORDS is kept. It does not persist the instance itself.
   */
  private void onCompleteException(BatchJobInstanceAdapter jobInstance, Exception e) throws MuleException {
    Lock lock = getLock(jobInstance);
    lock.lock();
    try {
      LOGGER.error("Exception was found during on-complete step for instance {} of job {}", jobInstance.getId(),
                   jobInstance.getOwnerJobName());
      LOGGER.error(buildExceptionLogMessage(e));
      BatchJobResult result = jobInstance.getResult();
      if (result instanceof BatchJobResultAdapter) {
        ((BatchJobResultAdapter) result).setOnCompletePhaseError(extractError(e));
      }

      if (!jobInstance.getStatus().isFailure()) {
        jobInstance.setStatus(FAILED_ON_COMPLETE);
      }

      notificationDispatcher.dispatch(new BatchNotification(jobInstance, e, ON_COMPLETE_FAILED));
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns the payload's size when it is a `HasSize` or a `Collection`, for example 500 for a
   * 500-element list. It returns -1 for other payloads and when reading the size throws anything.
   */
  private long getRecordCountIfPossible(CoreEvent event) {
    Object payload = event.getMessage().getPayload().getValue();

    try {
      if (payload instanceof HasSize) {
        return ((HasSize) payload).getSize();
      } else if (payload instanceof Collection) {
        return ((Collection) payload).size();
      }
      return -1L;
    } catch (Throwable t) {
      LOGGER.warn("Exception found while trying to get the record count in advanced. Processing will continue and record count will be determined at the end of the loading phase",
                  t);
      return -1L;
    }
  }

  private BatchRecordDispatcher createRecordDispatcher() {
    // The dispatcher gets this engine, the work manager and a scheduler built from the context's
    // base scheduler config.
    return new DefaultBatchRecordDispatcher(this, workManager, schedulerService, muleContext.getSchedulerBaseConfig(),
                                            notificationListenerRegistry);
  }

  private void createAndStartHistoryExpirationMonitor() {
    // The frequency is read now, so `setHistoryExpirationFrequency` only takes effect if it is
    // called before the engine initialises.
    historyExpirationMonitor =
        new DefaultHistoryExpirationMonitor(this, jobInstanceStore, historyExpirationFrequency, MILLISECONDS, muleContext);
    historyExpirationMonitor.beginMonitoring();
  }

  private boolean areJobsRegistered() {
    // Each call to `getBatchJobs` builds a fresh copy of the registered jobs, and this check asks
    // for two.
    return getBatchJobs() != null && !getBatchJobs().isEmpty();
  }

  /**
   * Registers a graceful shutdown participant to drain in-flight records before context shutdown.
   * <p>
   * Only done when the system property {@code mule.batch.gracefulShutdown.drainInflight} is {@code true}.
   */
  private void registerGracefulShutdownParticipant() {
    // `Boolean.getBoolean` is true only when the property's value is `true`, ignoring case. Unset
    // or any other value skips registration.
    if (!Boolean.getBoolean("mule.batch.gracefulShutdown.drainInflight")) {
      return;
    }
    gracefulShutdownParticipant = new BatchGracefulShutdownParticipant(this);
    gracefulShutdownParticipantRegistry.register(gracefulShutdownParticipant);
  }

  private void unregisterGracefulShutdownParticipant() {
    if (gracefulShutdownParticipant != null) {
      gracefulShutdownParticipantRegistry.unregister(gracefulShutdownParticipant);
      // Reset to null so a repeated `stop` does not unregister the same participant twice.
      gracefulShutdownParticipant = null;
    }
  }

  @Override
  public BatchJobInstanceStore getJobInstanceStore() {
    return jobInstanceStore;
  }

  public void setJobInstanceStore(BatchJobInstanceStore jobInstanceFactory) {
    this.jobInstanceStore = jobInstanceFactory;
  }

  @Override
  public BatchQueueManager getBatchQueueManager() {
    return batchQueueManager;
  }

  public void setBatchQueueManager(BatchQueueManager batchQueueManager) {
    this.batchQueueManager = batchQueueManager;
  }

  @Override
  public int getBlockSize(BatchJobInstance jobInstance) {
    return getJobFor(jobInstance).getBlockSize();
  }

  @Override
  public BatchTransactionContextFactory getBatchTransactionContextFactory() {
    return batchTransactionContextFactory;
  }

  /**
   * Used only when the history monitor is created, so changes made after engine initialisation are
   * not picked up.
   */
  public void setHistoryExpirationFrequency(long historyExpirationFrequency) {
    this.historyExpirationFrequency = historyExpirationFrequency;
  }

  /**
   * Extracts the root {@link MuleException} from the given throwable, {@code t}, and returns its detailed message.
   * If there is no such exception, the full stack trace without messages is returned instead.
   *
   * @param t the Throwable containing possible cause for detailed message.
   * @return the detailed message relative to the root muleException cause or the stack trace without messages if
   *         the cause isn't of mule origin.
   */
  public static String buildExceptionLogMessage(Throwable t) {
    // Returns the detailed message of the root `MuleException` when there is one. Otherwise it
    // returns the stack trace with messages stripped.
    MuleException muleException = ExceptionHelper.getRootMuleException(t);
    if (muleException != null) {
      return muleException.getDetailedMessage();
    }
    return getFullStackTraceWithoutMessages(t);
  }

  @Override
  public void start() throws MuleException {
    // Initialises the engine when jobs were registered but neither the context-started listener
    // nor `registerBatchJob` has set it up yet, for example on a start after `stop`.
    if (!engineInitialized.get() && areJobsRegistered()) {
      initializeEngine();
    }
  }
}
