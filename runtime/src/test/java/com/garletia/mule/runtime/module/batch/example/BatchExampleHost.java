package com.garletia.mule.runtime.module.batch.example;

import static org.mule.runtime.api.config.MuleRuntimeFeature.DISABLE_EXCEPTIONS_IN_BATCH_RECORDS;

import com.garletia.mule.runtime.module.batch.api.extension.record.AcceptRecordPolicy;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationCriteria;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationPolicy;
import com.garletia.mule.runtime.module.batch.internal.BatchMessageBlock;
import com.garletia.mule.runtime.module.batch.internal.BatchRecordProcessors;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepAggregator;
import com.garletia.mule.runtime.module.batch.internal.config.BatchBuildingDefinitionProvider;
import com.garletia.mule.runtime.module.batch.internal.config.BatchServicesConfigurator;
import com.garletia.mule.runtime.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinition;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;

/**
 * Does the host's part for a batch job, through the module's own classes: the app context gets the batch services
 * that {@link BatchServicesConfigurator} registers, and the job, its steps, aggregators, on-complete block and history
 * are built as the "batch" definitions of BatchBuildingDefinitionProvider say (constructor arguments and setters), each
 * injected and placed in a flow. The provider itself checks the license when created: without one the host refuses to
 * start, so the examples run in the code's testing mode ({@code -Dmule.testingMode=true}).
 */
public final class BatchExampleHost implements AutoCloseable {

  private final DefaultMuleContext context;
  private final List<ComponentBuildingDefinition> definitions =
      new BatchBuildingDefinitionProvider().getComponentBuildingDefinitions();
  private final List<DefaultBatchJob> jobs = new ArrayList<>();
  private boolean started;

  /** An app whose queues and persistent stores live under the working directory. */
  public BatchExampleHost(File workingDirectory) {
    context = new DefaultMuleContext("batch-example", workingDirectory);
    // records travel through the queues with the app's default (Java) serializer, which keeps their errors but not
    // the exceptions beside them: the error-based generation is what runs here
    context.getFeatureFlaggingService().enable(DISABLE_EXCEPTIONS_IN_BATCH_RECORDS);
    context.registerCustomServiceImpl("kryo.serializer", new JavaObjectSerializer());
    new BatchServicesConfigurator().configure(context);
  }

  public DefaultMuleContext getContext() {
    return context;
  }

  /** batch:job in a flow of the same name: jobName, blockSize and the app context as constructor arguments. */
  public DefaultBatchJob job(String jobName, int blockSize, int maxFailedRecords, BatchStepAdapter... steps) {
    FlowConstruct flow = new Flow(jobName + "Flow");
    context.registerObject(flow.getName(), flow);
    DefaultBatchJob job = new DefaultBatchJob(jobName, blockSize, context);
    job.setLocation(new DefaultComponentLocation(flow.getName() + "/processors/0"));
    job.setMaxFailedRecords(maxFailedRecords);
    BatchRecordProcessors recordProcessors = new BatchRecordProcessors();
    recordProcessors.setSteps(new ArrayList<>(Arrays.asList(steps)));
    job.setRecordProcessors(recordProcessors);
    job.setBatchJobInstanceSchedulingStrategy(schedulingStrategy("ORDERED_SEQUENTIAL"));
    job.setMaxConcurrency(2);
    for (BatchStepAdapter step : steps) {
      place((AbstractComponent) step, flow.getName() + "/processors/0/" + step.getName());
    }
    context.inject(job);
    jobs.add(job);
    return job;
  }

  /** The job's schedulingStrategy attribute, converted as its definition says. */
  public BatchJobInstanceSchedulingStrategy schedulingStrategy(String value) {
    ComponentBuildingDefinition<?> job = definitions.stream().filter(d -> d.getIdentifier().equals("job")).findFirst().get();
    return (BatchJobInstanceSchedulingStrategy) job.getSetterParameterDefinitions().stream()
        .filter(setter -> setter.getKey().equals("batchJobInstanceSchedulingStrategy")).findFirst().get().getValue()
        .getConverter().convert(value);
  }

  /** batch:step with its name, accept policy, accept expression and processors. */
  public DefaultBatchStep step(String name, AcceptRecordPolicy acceptPolicy, String acceptExpression, Processor... processors) {
    DefaultBatchStep step = new DefaultBatchStep();
    step.setName(name);
    if (acceptPolicy != null) {
      step.setAcceptPolicy(acceptPolicy);
    }
    step.setAcceptExpression(acceptExpression);
    step.setMessageProcessors(new ArrayList<>(Arrays.asList(processors)));
    return step;
  }

  /** batch:aggregator inside a step: a fixed size or streaming, with its processors. */
  public DefaultBatchStepAggregator aggregator(DefaultBatchStep step, Integer size, boolean streaming, Processor... processors) {
    DefaultBatchStepAggregator aggregator = new DefaultBatchStepAggregator();
    aggregator.setSize(size);
    aggregator.setStreaming(streaming);
    aggregator.setMessageProcessors(new ArrayList<>(Arrays.asList(processors)));
    step.setBatchStepAggregator(aggregator);
    context.inject(aggregator);
    return aggregator;
  }

  /** batch:on-complete with its processors. */
  public BatchMessageBlock onComplete(DefaultBatchJob job, Processor... processors) {
    BatchMessageBlock block = new BatchMessageBlock();
    block.setMessageProcessors(new ArrayList<>(Arrays.asList(processors)));
    place(block, job.getLocation().getLocation() + "/on-complete");
    job.setOnCompleteBlock(block);
    return block;
  }

  /** batch:history with batch:expiration (maxAge, ageUnit). */
  public void history(DefaultBatchJob job, long maxAge, TimeUnit ageUnit) {
    job.setHistoryExpirationPolicy(new HistoryExpirationPolicy(new HistoryExpirationCriteria(maxAge, ageUnit)));
  }

  private void place(AbstractComponent component, String location) {
    component.setLocation(new DefaultComponentLocation(location));
    context.inject(component);
    if (component instanceof DefaultBatchStep && ((DefaultBatchStep) component).getBatchStepAggregator() != null) {
      ((DefaultBatchStep) component).getBatchStepAggregator().setLocation(new DefaultComponentLocation(location + "/aggregator"));
    }
  }

  /** Initialises and starts the app: its services, then its jobs. */
  public void start() throws MuleException {
    for (DefaultBatchJob job : jobs) {
      context.registerObject(job.getName(), job);
    }
    context.initialise();
    context.start();
    started = true;
  }

  /** What the flow does when an event reaches the job: the event's payload is split into the instance's records. */
  public CoreEvent trigger(DefaultBatchJob job, Object payload) throws MuleException {
    CoreEvent event = CoreEvent.builder(DefaultEventContext.create("example-" + System.nanoTime(), null))
        .message(Message.of(payload))
        .build();
    return job.process(event);
  }

  /** Stops the app (letting graceful-shutdown participants drain first) and disposes it. */
  @Override
  public void close() throws MuleException {
    if (started) {
      started = false;
      context.stop();
      context.dispose();
    }
  }

  private static final class Flow extends AbstractComponent implements FlowConstruct {

    private final String name;

    private Flow(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getServerId() {
      return "batch-example";
    }

    @Override
    public String getUniqueIdString() {
      return name;
    }
  }
}
