/*
 * Runs a named batch job as a Mule processor: each call to process asks the batch engine to create
 * and load a new job instance from the incoming event, then returns an event whose payload is an
 * immutable view of that instance. During initialise the job registers itself with the engine,
 * sets a default history expiration policy and links its steps into a chain. start then brings up
 * the steps, the on-complete block and a dedicated IO scheduler, which submitWork uses to run
 * engine tasks. Setters such as setRecordProcessors must be called before initialise.
 */
package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationCriteria;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationPolicy;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance;
import com.garletia.mule.runtime.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.el.BindingContextUtils;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.internal.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBatchJob extends AbstractComponent implements BatchJobAdapter, Processor, Lifecycle {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBatchJob.class);

  private final int blockSize;
  private final MuleContext muleContext;
  private final String name;
  private String target;
  private String targetValue;
  /**
   * A null or blank expression makes generateJobInstanceId fall back to a random UUID.
   */
  private String jobInstanceIdExpression = null;
  private List<BatchStepAdapter> steps;
  /**
   * Defaults to 0 unless setMaxFailedRecords is called; this class only stores and returns it.
   */
  private int maxFailedRecords = 0;
  /**
   * Filled by initSteps and keyed by step name, which getStepById and
   * DefaultBatchJobResult.updateFor treat as the step id.
   */
  private final Map<String, BatchStepAdapter> stepsById = new HashMap<>();
  private BatchRecordProcessors recordProcessors;
  private BatchMessageBlock onCompleteBlock;
  private BatchJobInstanceSchedulingStrategy batchJobInstanceSchedulingStrategy;
  private HistoryExpirationPolicy historyExpirationPolicy;
  private int maxConcurrency;
  /**
   * Created in start with maxConcurrency as its task limit and cleared in dispose; submitWork
   * depends on it being set.
   */
  private Scheduler workScheduler;

  @Inject
  private SchedulerService schedulerService;
  @Inject
  private BatchEngine batchEngine;
  @Inject
  private ExpressionManager expressionManager;

  public DefaultBatchJob(String name, int blockSize, MuleContext muleContext) {
    // Rejects a null, empty or whitespace-only name and any blockSize below 1, such as 0, before
    // any field is assigned.
    Preconditions.checkArgument(!StringUtils.isBlank(name), "name cannot be blank");
    Preconditions.checkArgument(blockSize >= 1, "blockSize cannot be lower than 1");

    this.name = name;
    this.blockSize = blockSize;
    this.muleContext = muleContext;
  }


  @Override
  public void initialise() throws InitialisationException {
    // Registration comes before the expiration policy, the on-complete block and the steps are set
    // up, so the job is already registered if initSteps later throws.
    batchEngine.registerBatchJob(this);

    initExpirationPolicy();

    if (onCompleteBlock != null) {
      onCompleteBlock.initialise();
    }

    initSteps();

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void start() throws MuleException {
    for (BatchStep step : steps) {
      LifecycleUtils.startIfNeeded(step);
    }

    LifecycleUtils.startIfNeeded(onCompleteBlock);

    // The scheduler is created only after the steps and the on-complete block have started, and it
    // is named after the job: a job named orders gets batch-job-orders-work-manager.
    workScheduler = schedulerService.ioScheduler(muleContext.getSchedulerBaseConfig().withMaxConcurrentTasks(getMaxConcurrency())
        .withName(String.format("batch-job-%s-work-manager", getName())));
  }

  @Override
  public void stop() throws MuleException {
    // The scheduler is stopped before the on-complete block and the steps, the reverse of start; a
    // failure is only logged so the rest of shutdown still runs.
    if (workScheduler != null) {
      try {
        workScheduler.stop();
      } catch (Exception e) {
        LOGGER.error("Could not stop scheduler. Shutdown will continue", e);
      }
    }

    LifecycleUtils.stopIfNeeded(onCompleteBlock);

    for (BatchStep step : steps) {
      LifecycleUtils.stopIfNeeded(step);
    }

  }

  @Override
  public void dispose() {
    LifecycleUtils.disposeIfNeeded(onCompleteBlock, LOGGER);
    steps.forEach(step -> LifecycleUtils.disposeIfNeeded(step, LOGGER));
    // Dropping the reference means submitWork can no longer reach the old scheduler; stopping it
    // is done in stop.
    workScheduler = null;
  }

  protected void initExpirationPolicy() throws InitialisationException {
    if (historyExpirationPolicy == null) {
      // The default keeps history for 7 days when no policy was given through
      // setHistoryExpirationPolicy.
      historyExpirationPolicy = new HistoryExpirationPolicy(new HistoryExpirationCriteria(7L, TimeUnit.DAYS));
    }
  }

  private void initSteps() throws InitialisationException {
    // Requires setRecordProcessors to have been called; the list it returns becomes the job's
    // working step list.
    steps = recordProcessors.getSteps();
    validateSteps();
    int stepCount = steps.size();
    // Links the steps in list order: for [A, B, C], A points to B, B points to C and C is marked
    // last. A step that is not a DefaultBatchStep is registered by name and initialised but not
    // linked.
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
      // Each step is initialised only after its job, next step or last flag has been set.
      LifecycleUtils.initialiseIfNeeded(step, muleContext);
    }
  }

  private void validateSteps() {
    // Runs before any step is put into stepsById, so an invalid list leaves the map empty.
    if (steps == null || steps.isEmpty()) {
      throw new IllegalArgumentException(String.format("Batch Job %s has to have at least one step", getName()));
    }

    Set<String> ids = new TreeSet<>();
    for (BatchStep step : steps) {
      String name = step.getName();
      // Duplicate names are rejected because stepsById is keyed by name and a second step would
      // replace the first.
      if (ids.contains(name)) {
        throw new IllegalArgumentException(String.format("Batch job %s already has a step with name '%s. Two steps cannot share the same name",
                                                         getName(), name));
      }

      ids.add(name);
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void submitWork(Runnable before, Runnable work, Runnable after) {
    // after runs even when before or work throws; if before throws, work is skipped, and the
    // exception still leaves the submitted task.
    workScheduler.submit(() -> {
      try {
        before.run();
        work.run();
      } finally {
        after.run();
      }
    });
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    BatchJobInstance jobInstance = execute(event);
    // The result keeps the incoming event's variables, adds batchJobInstanceId and replaces the
    // message with the immutable instance.
    CoreEvent resultEvent = CoreEvent.builder(event)
        .addVariable("batchJobInstanceId", jobInstance.getId())
        .message(Message.of(jobInstance))
        .build();

    resultEvent = addTargetVariableIfNeeded(resultEvent, event);
    return resultEvent;
  }

  @Override
  public BatchJobInstance execute(CoreEvent event) throws MuleException {
    // The engine creates the instance for this job and event, then load is called on it with the
    // same event.
    BatchJobInstanceAdapter jobInstance = batchEngine.load(batchEngine.createNewJobInstance(this, event), event);
    // When the loaded instance's status is not executable, its queue broker is disposed at once;
    // the instance is still returned.
    if (!jobInstance.getStatus().isExecutable()) {
      batchEngine.getBatchQueueManager().disposeBroker(jobInstance);
    }
    // Callers get an ImmutableBatchJobInstance wrapping the adapter, not the adapter itself.
    return new ImmutableBatchJobInstance(jobInstance);
  }

  @Override
  public Optional<Processor> getOnCompleteBlock() {
    return Optional.ofNullable(onCompleteBlock);
  }

  public void setOnCompleteBlock(BatchMessageBlock onCompleteBlock) {
    this.onCompleteBlock = onCompleteBlock;
  }

  @Override
  public BatchStepAdapter getStepById(String stepId) {
    BatchStepAdapter step = stepsById.get(stepId);

    // An unknown id, including any lookup before initialise fills the map, throws instead of
    // returning null.
    if (step == null) {
      throw new IllegalArgumentException(String.format("There's no step with id %s in batch job %s", stepId, getName()));
    }

    return step;
  }

  @Override
  public List<BatchStep> getSteps() {
    // Reads recordProcessors directly, not the validated steps field, and wraps the list in an
    // unmodifiable view.
    return Collections.unmodifiableList(recordProcessors.getSteps());
  }

  @Override
  public BatchEngine getBatchEngine() {
    return batchEngine;
  }

  @Override
  public String generateJobInstanceId(CoreEvent event) {
    // Each call with no usable expression yields a new UUID.
    if (StringUtils.isBlank(jobInstanceIdExpression)) {
      return UUID.getUUID();
    }

    Object jobInstanceId = expressionManager.evaluate(jobInstanceIdExpression, event).getValue();
    // Only a non-blank String is accepted: null, a blank String or any other type raises a
    // MuleRuntimeException; an expression returning the integer 42 is reported as type
    // java.lang.Integer.
    if (jobInstanceId == null) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format("Batch job '%s' contains a %s expression which returned null. "
          + "Please upgrade the expression to return not null values.", getName(), "job-instance-id")));
    } else if (jobInstanceId instanceof String) {
      String idString = (String) jobInstanceId;
      if (StringUtils.isBlank(idString)) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format("Batch job '%s' contains a %s expression which returned a "
            + "blank String. Please upgrade your expression to return a valid id.", getName(), "job-instance-id")));
      }
      return idString;
    }

    throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage(String.format("Batch job '%s' contains a %s expression which returned a value of"
        + " type '%s' but String is expected. Please upgrade your expression.", getName(), "job-instance-id",
                                                                                        jobInstanceId.getClass().getName())));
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
    this.maxFailedRecords = maxFailures;
  }

  @Override
  public ReactiveProcessor.ProcessingType getProcessingType() {
    // BLOCKING marks this processor as one that may block the calling thread, since execute calls
    // the engine synchronously.
    return ReactiveProcessor.ProcessingType.BLOCKING;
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
    // With no target set, the event built in process is returned unchanged.
    if (StringUtils.isBlank(target)) {
      return resultEvent;
    } else {
      // targetValue is evaluated against the result message, so it sees the job instance as the
      // payload.
      TypedValue result =
          expressionManager.evaluate(targetValue, BindingContextUtils.getTargetBindingContext(resultEvent.getMessage()));
      // Rebuilt from the original event, so the returned event keeps the caller's message and
      // variables plus the target variable, without the batchJobInstanceId variable set in
      // process.
      return CoreEvent.builder(originalEvent).addVariable(target, result).build();
    }
  }

}
