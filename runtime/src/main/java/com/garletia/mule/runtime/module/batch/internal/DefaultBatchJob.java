/*
 * Runs a batch job: when an event arrives, it asks the injected BatchEngine to create and load a
 * job instance, then returns an immutable snapshot of that instance. Initialisation registers the
 * job with the engine, fills in a default history policy and chains the steps in order. Start then
 * starts the steps and the on-complete block and creates the IO scheduler that submitWork uses, so
 * start must come before any work is submitted. Stop and awaitJobInstancesDrained work with the
 * notifyOnComplete methods. Those methods track, in a shared concurrent set, which instances are
 * in their on-complete phase, but only while graceful draining is turned on by a system property.
 */
package com.garletia.mule.runtime.module.batch.internal;

import static java.lang.Boolean.getBoolean;
import static java.lang.String.format;
import static java.util.Collections.unmodifiableList;
import static java.util.concurrent.ConcurrentHashMap.newKeySet;
import static java.util.concurrent.TimeUnit.DAYS;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.mule.runtime.api.el.BindingContextUtils.getTargetBindingContext;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.mule.runtime.api.util.Preconditions.checkArgument;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.disposeIfNeeded;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.startIfNeeded;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.stopIfNeeded;
import static org.mule.runtime.core.internal.util.UUID.getUUID;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationCriteria;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationPolicy;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance;
import com.garletia.mule.runtime.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.slf4j.Logger;

public class DefaultBatchJob extends AbstractComponent implements BatchJobAdapter, Processor, Lifecycle {

  private static final Logger LOGGER = getLogger(DefaultBatchJob.class);

  /**
   * Upper bound on each wait in pollUntilDrainedOrTimeout, so the store is rechecked at least this
   * often even if no listener event fires.
   */
  private static final long DRAIN_POLL_INTERVAL_MILLIS = 100L;

  // ids of job instances whose on-complete phase is currently running
  private final Set<String> onCompleteInProgress = newKeySet();
  /**
   * Always at least 1, as the constructor enforces; the engine reads it through getBlockSize.
   */
  private final int blockSize;
  private final MuleContext muleContext;
  private final String name;
  private String target;
  private String targetValue;
  private String jobInstanceIdExpression = null;
  /**
   * Replaced in initSteps by the list from recordProcessors; the initial empty list only matters
   * if start, stop or dispose run before initialise.
   */
  private List<BatchStepAdapter> steps = new ArrayList<>();
  private int maxFailedRecords = 0;
  /**
   * Keyed by step name and filled in initSteps; names are unique because validateSteps runs first.
   */
  private final Map<String, BatchStepAdapter> stepsById = new HashMap<>();
  private BatchRecordProcessors recordProcessors;
  private BatchMessageBlock onCompleteBlock;
  private BatchJobInstanceSchedulingStrategy batchJobInstanceSchedulingStrategy;
  private HistoryExpirationPolicy historyExpirationPolicy;
  /**
   * Passed as the maximum number of concurrent tasks when start builds workScheduler.
   */
  private int maxConcurrency;

  /**
   * Created in start and cleared in dispose; submitWork dereferences it, so it must be called
   * after start.
   */
  private Scheduler workScheduler;

  @Inject
  private SchedulerService schedulerService;
  @Inject
  private BatchEngine batchEngine;
  @Inject
  private ExpressionManager expressionManager;

  public DefaultBatchJob(String name, int blockSize, MuleContext muleContext) {
    // Rejects null, empty and whitespace-only names, since isBlank treats all three as blank.
    checkArgument(!isBlank(name), "name cannot be blank");
    checkArgument(blockSize >= 1, "blockSize cannot be lower than 1");

    this.name = name;
    this.blockSize = blockSize;
    this.muleContext = muleContext;
  }

  @Override
  public void initialise() throws InitialisationException {
    batchEngine.registerBatchJob(this);
    initExpirationPolicy();
    if (onCompleteBlock != null) {
      onCompleteBlock.initialise();
    }
    // Steps are chained and initialised last, after the on-complete block; this needs
    // setRecordProcessors to have been called.
    initSteps();
  }

  @Override
  public void start() throws MuleException {
    for (BatchStep step : steps) {
      startIfNeeded(step);
    }
    startIfNeeded(onCompleteBlock);

    // The scheduler is built only after the steps and on-complete block are started, capped at
    // maxConcurrency tasks and named after the job, e.g. batch-job-orders-work-manager for a job
    // named orders.
    workScheduler = schedulerService
        .ioScheduler(muleContext.getSchedulerBaseConfig().withMaxConcurrentTasks(this.getMaxConcurrency())
            .withName(format("batch-job-%s-work-manager", this.getName())));
  }

  @Override
  public void stop() throws MuleException {
    // A stop failure is logged and swallowed so that the steps below are still stopped.
    if (workScheduler != null) {
      try {
        workScheduler.stop();
      } catch (Exception e) {
        LOGGER.error("Could not stop scheduler. Shutdown will continue", e);
      }
    }
    // The on-complete block is left running while any instance is still in its on-complete phase;
    // the set only gets entries when graceful draining is enabled.
    if (onCompleteInProgress.isEmpty()) {
      stopIfNeeded(onCompleteBlock);
    }

    for (BatchStep step : steps) {
      stopIfNeeded(step);
    }
  }

  /**
   * Read from the system property on each call, and true only when the property's value is "true"
   * in any case, so a change made at runtime takes effect.
   */
  public boolean isGracefulDrainEnabled() {
    return getBoolean("mule.batch.gracefulShutdown.drainInflight");
  }

  /**
   * Returns true once no instance of this job has unprocessed records (and, with graceful
   * draining, none is in on-complete), or false if the timeout passes first or the thread is
   * interrupted. A listener releases the latch when an instance finishes or stops with nothing
   * pending, and the finally block removes that listener on every exit path.
   */
  public boolean awaitJobInstancesDrained(long timeoutMillis) {
    Latch drained = new Latch();
    BatchProcessingListener listener = new BaseBatchProcessingListener() {

      @Override
      public void onJobFinished(BatchJobInstanceAdapter jobInstance) {
        if (!hasPendingRecordsForThisJob()) {
          drained.countDown();
        }
      }

      @Override
      public void onJobStopped(BatchJobInstanceAdapter jobInstance) {
        if (!hasPendingRecordsForThisJob()) {
          drained.countDown();
        }
      }
    };
    batchEngine.addBatchProcessingListener(this, listener);
    try {
      // Checked only after the listener is registered, so a job that finishes between this check
      // and the wait still releases the latch.
      if (!hasPendingRecordsForThisJob()) {
        return true;
      }
      return pollUntilDrainedOrTimeout(drained, timeoutMillis);
    } finally {
      batchEngine.removeBatchProcessingListener(this, listener);
    }
  }

  /**
   * Waits in slices and rechecks the store after each one, because the latch only reacts to finish
   * and stop events. A negative timeout becomes zero, which skips the loop and returns the result
   * of one final check.
   */
  private boolean pollUntilDrainedOrTimeout(Latch drained, long timeoutMillis) {
    long remaining = Math.max(0L, timeoutMillis);
    try {
      while (remaining > 0L) {
        long slice = Math.min(remaining, DRAIN_POLL_INTERVAL_MILLIS);
        long sliceStart = System.currentTimeMillis();
        if (drained.await(slice, TimeUnit.MILLISECONDS)) {
          return true;
        }
        if (!hasPendingRecordsForThisJob()) {
          return true;
        }
        // Each slice uses up at least its nominal length, so a 250 ms timeout runs at most three
        // slices of 100, 100 and 50 ms before the final check.
        remaining -= Math.max(slice, System.currentTimeMillis() - sliceStart);
      }
      return !hasPendingRecordsForThisJob();
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers can see it, and reports the drain as not complete.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * An instance of this job counts as pending when the engine's store lists it as EXECUTING and it
   * has processed fewer records than it loaded, e.g. 40 of 100. With graceful draining enabled,
   * any instance in its on-complete phase also counts as pending.
   */
  private boolean hasPendingRecordsForThisJob() {
    try {
      if (this.isGracefulDrainEnabled() && !onCompleteInProgress.isEmpty()) {
        return true;
      }
      List<BatchJobInstance> executing = batchEngine.getJobInstanceStore().getExecutingInstances();
      if (executing == null || executing.isEmpty()) {
        return false;
      }
      for (BatchJobInstance instance : executing) {
        if (instance != null
            && this.getName().equals(instance.getOwnerJobName())
            && instance.getStatus() == BatchJobInstanceStatus.EXECUTING
            && instance.getResult().getProcessedRecords() < instance.getResult().getLoadedRecords()) {
          return true;
        }
      }
      return false;
    } catch (MuleException e) {
      LOGGER.warn("Could not query executing instances while waiting for batch job '{}' to drain.", this.getName(), e);
      return false;
    }
  }

  @Override
  public void dispose() {
    disposeIfNeeded(onCompleteBlock, LOGGER);
    steps.forEach(step -> disposeIfNeeded(step, LOGGER));
    workScheduler = null;
  }

  /**
   * Keeps a policy given through setHistoryExpirationPolicy, and otherwise uses expiration
   * criteria of 7 DAYS.
   */
  protected void initExpirationPolicy() throws InitialisationException {
    if (historyExpirationPolicy == null) {
      historyExpirationPolicy = new HistoryExpirationPolicy(new HistoryExpirationCriteria(7, DAYS));
    }
  }

  /**
   * Links each DefaultBatchStep to this job and to its successor: for steps A, B, C, A points to
   * B, B points to C, and C is marked last. Other step implementations are only indexed and
   * initialised.
   */
  private void initSteps() throws InitialisationException {
    steps = recordProcessors.getSteps();
    validateSteps();

    final int stepCount = steps.size();
    for (int i = 0; i < stepCount; i++) {
      BatchStepAdapter step = steps.get(i);
      stepsById.put(step.getName(), step);

      if (step instanceof DefaultBatchStep) {
        DefaultBatchStep defaultStep = (DefaultBatchStep) step;
        defaultStep.setJob(this);

        if (i + 1 < stepCount) {
          defaultStep.setNextStep(steps.get(i + 1));
        } else {
          defaultStep.setLast(true);
        }
      }
      // Each step is initialised right after it is wired; if one fails, the loop stops and later
      // steps are not initialised.
      initialiseIfNeeded(step, muleContext);
    }
  }

  private void validateSteps() {
    if (steps == null || steps.isEmpty()) {
      throw new IllegalArgumentException(format("Batch Job %s has to have at least one step", getName()));
    }

    // Any name seen twice fails validation, for example two steps both named load.
    Set<String> ids = new TreeSet<>();
    for (BatchStep step : steps) {
      String name = step.getName();
      if (ids.contains(name)) {
        throw new IllegalArgumentException(
                                           format("Batch job %s already has a step with name '%s. Two steps cannot share the same name",
                                                  getName(), name));
      }
      ids.add(name);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Runs before, work and after as a single task on the job's scheduler; after runs even if before
   * or work throws, and work is skipped if before throws.
   */
  @Override
  public void submitWork(Runnable before, Runnable work, Runnable after) {
    workScheduler.submit(() -> {
      try {
        before.run();
        work.run();
      } finally {
        after.run();
      }
    });
  }

  /**
   * Without a target, the returned event carries the job instance snapshot as its payload and the
   * instance id in the batchJobInstanceId variable.
   */
  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    BatchJobInstance jobInstance = execute(event);
    CoreEvent resultEvent = CoreEvent.builder(event)
        .addVariable("batchJobInstanceId", jobInstance.getId())
        .message(Message.of(jobInstance)).build();
    resultEvent = addTargetVariableIfNeeded(resultEvent, event);
    return resultEvent;
  }

  @Override
  public BatchJobInstance execute(CoreEvent eventWithJobInstance) throws MuleException {
    // The engine creates the instance from this job and the event and then loads it; the status of
    // the loaded adapter decides the next step.
    BatchJobInstanceAdapter jobInstance = batchEngine.load(batchEngine.createNewJobInstance(this, eventWithJobInstance),
                                                           eventWithJobInstance);

    // When the loaded status is not executable, the instance's broker is disposed before the
    // snapshot is returned.
    if (!jobInstance.getStatus().isExecutable()) {
      batchEngine.getBatchQueueManager().disposeBroker(jobInstance);
    }

    // Callers receive an ImmutableBatchJobInstance built from the adapter, not the adapter itself.
    return new ImmutableBatchJobInstance(jobInstance);
  }

  @Override
  public Optional<Processor> getOnCompleteBlock() {
    return Optional.ofNullable(onCompleteBlock);
  }

  public void setOnCompleteBlock(BatchMessageBlock onCompleteBlock) {
    this.onCompleteBlock = onCompleteBlock;
  }

  /**
   * Ids are step names, because initSteps keys the map by getName; an unknown id throws instead of
   * returning null.
   */
  @Override
  public BatchStepAdapter getStepById(String stepId) {
    BatchStepAdapter step = stepsById.get(stepId);
    if (step == null) {
      throw new IllegalArgumentException(format("There's no step with id %s in batch job %s", stepId, getName()));
    }

    return step;
  }

  /**
   * Reads from recordProcessors on every call, so it needs setRecordProcessors to have been
   * called, and it returns a read-only view.
   */
  @Override
  public List<BatchStep> getSteps() {
    return unmodifiableList(recordProcessors.getSteps());
  }

  @Override
  public BatchEngine getBatchEngine() {
    return batchEngine;
  }

  /**
   * A blank expression gives a fresh UUID on each call. Otherwise the expression is evaluated
   * against the event and must return a non-blank String; null, blank and any other type each
   * throw, e.g. an Integer 42 fails with a message naming java.lang.Integer.
   */
  @Override
  public String generateJobInstanceId(CoreEvent coreEvent) {
    if (isBlank(jobInstanceIdExpression)) {
      return getUUID();
    } else {
      Object jobInstanceId = expressionManager.evaluate(jobInstanceIdExpression, coreEvent).getValue();
      if (jobInstanceId == null) {
        throw new MuleRuntimeException(createStaticMessage(format("Batch job '%s' contains a %s expression which returned null. "
            + "Please upgrade the expression to return not null values.", this.getName(), "job-instance-id")));
      }

      if (jobInstanceId instanceof String) {
        String id = (String) jobInstanceId;
        if (isBlank(id)) {
          throw new MuleRuntimeException(createStaticMessage(format("Batch job '%s' contains a %s expression which returned a blank " +
              "String. Please upgrade your expression to return a valid id.", this.getName(), "job-instance-id")));
        }
        return id;
      } else {
        throw new MuleRuntimeException(createStaticMessage(format("Batch job '%s' contains a %s expression which returned a value of type '%s'"
            + " but String is expected. Please upgrade your expression.", this.getName(), "job-instance-id",
                                                                  jobInstanceId.getClass().getName())));
      }
    }
  }

  public void setBatchEngine(BatchEngine batchEngine) {
    this.batchEngine = batchEngine;
  }

  public void setRecordProcessors(BatchRecordProcessors recordProcessors) {
    this.recordProcessors = recordProcessors;
  }

  @Override
  public int getMaxFailedRecords() {
    return maxFailedRecords;
  }

  @Override
  public int getBlockSize() {
    return blockSize;
  }

  public void setMaxFailedRecords(int maxFailures) {
    maxFailedRecords = maxFailures;
  }

  /**
   * Fixed to BLOCKING whatever the configuration.
   */
  public ProcessingType getProcessingType() {
    return ProcessingType.BLOCKING;
  }

  @Override
  public BatchJobInstanceSchedulingStrategy getBatchJobInstanceSchedulingStrategy() {
    return batchJobInstanceSchedulingStrategy;
  }

  public void setBatchJobInstanceSchedulingStrategy(BatchJobInstanceSchedulingStrategy batchJobInstanceSchedulingStrategy) {
    this.batchJobInstanceSchedulingStrategy = batchJobInstanceSchedulingStrategy;
  }

  public void setJobInstanceIdExpression(String jobInstanceIdExpression) {
    this.jobInstanceIdExpression = jobInstanceIdExpression;
  }

  @Override
  public HistoryExpirationPolicy getHistoryExpirationPolicy() {
    return historyExpirationPolicy;
  }

  @Override
  public int getMaxConcurrency() {
    return maxConcurrency;
  }

  @Override
  public MuleContext getMuleContext() {
    return muleContext;
  }

  public void setHistoryExpirationPolicy(HistoryExpirationPolicy historyExpirationPolicy) {
    this.historyExpirationPolicy = historyExpirationPolicy;
  }

  public void setMaxConcurrency(int maxConcurrency) {
    this.maxConcurrency = maxConcurrency;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public void setTargetValue(String targetValue) {
    this.targetValue = targetValue;
  }

  private CoreEvent addTargetVariableIfNeeded(CoreEvent resultEvent, CoreEvent originalEvent) {
    // With no target, the event built in process is returned unchanged.
    if (isBlank(target)) {
      return resultEvent;
    }
    // targetValue is evaluated against the result message, so it can refer to the job instance
    // snapshot.
    TypedValue result = expressionManager.evaluate(targetValue, getTargetBindingContext(resultEvent.getMessage()));
    // The variable is added to the original event, not the result event, so with a target the
    // caller keeps its own payload and no batchJobInstanceId variable is added.
    return CoreEvent.builder(originalEvent).addVariable(target, result).build();
  }

  /**
   * Ignored when graceful draining is disabled, so the set stays empty and stop and the drain
   * check behave as if it did not exist.
   */
  public void notifyOnCompleteStarting(String instanceId) {
    if (this.isGracefulDrainEnabled()) {
      onCompleteInProgress.add(instanceId);
    }
  }

  /**
   * Must be paired with notifyOnCompleteStarting for the same id; otherwise the id stays in the
   * set and hasPendingRecordsForThisJob keeps reporting pending.
   */
  public void notifyOnCompleteFinished(String instanceId) {
    if (this.isGracefulDrainEnabled()) {
      onCompleteInProgress.remove(instanceId);
    }
  }
}
