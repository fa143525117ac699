/*
 * Shared base for batch module functional tests. A subclass names a config, and doTest runs a flow
 * whose result payload is a batch job instance, remembering that instance and the flow name. Tests
 * then wait on BatchTestHelper for job termination and inspect records that BatchResultRecorder
 * collected into the static resultRecords list. Teardown verifies the last executed flow, stops
 * the batch work manager and polls until all streaming cursors are closed. After context disposal
 * it checks per-step leftovers for the last job run; hook methods let subclasses switch leak and
 * transaction checks off.
 */
package com.garletia.mule.test.batch;

import com.garletia.mule.runtime.module.batch.BatchStepAggregator;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContextFactory;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import io.qameta.allure.Feature;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.mule.functional.api.flow.FlowRunner;
import org.mule.functional.junit4.MuleArtifactFunctionalTestCase;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.streaming.StreamingStatistics;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.processor.FlowAssert;
import org.mule.test.runner.ArtifactClassLoaderRunnerConfig;

@ArtifactClassLoaderRunnerConfig(
    applicationSharedRuntimeLibs = {"org.apache.groovy:groovy", "org.apache.groovy:groovy-jsr223"})
@Feature("Batch module")
public abstract class AbstractBatchTestCase extends MuleArtifactFunctionalTestCase {

  // Seconds; awaitJobTermination turns it into milliseconds, so 40 becomes 40000.
  public static final int TIMEOUT = 40;
  // Static and synchronized because records are added by BatchResultRecorder instances created by
  // the runtime, possibly on several batch threads at once.
  public static List<Record> resultRecords;

  protected static final String TEST_PAYLOAD_AS_JSON = "[\"Apple\", \"Banana\", \"Kiwi\"]";

  // Returns a fresh mutable list on each call, so callers may modify it without affecting other
  // tests.
  public static List<String> createTestPayload() {
    return new ArrayList<>(Arrays.asList("Apple", "Banana", "Orange"));
  }

  @Inject
  protected BatchJobInstanceStore jobInstanceStore;
  @Inject
  @Named("batch.work.manager")
  private Stoppable batchWorkManager;
  @Inject
  @Named("batch.engine")
  protected BatchEngine batchEngine;
  @Inject
  @Named("batch.queue.manager")
  protected BatchQueueManager batchQueueManager;
  @Inject
  private StreamingManager streamingManager;

  protected TestBatchNotificationListener listener;

  private String executedBatch;
  private BatchTestHelper helper;
  private BatchJobInstanceAdapter jobInstance;

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    listener = new TestBatchNotificationListener();
    // reset must run before registration so the helper and the records list exist before any
    // notification arrives.
    reset();
    notificationListenerRegistry.registerListener(listener);
  }

  // Replaces the helper and the results list and clears executedBatch, so assertions do not carry
  // over from an earlier run; subclasses may call it mid-test.
  protected void reset() throws Exception {
    helper = new BatchTestHelper(notificationListenerRegistry, jobInstanceStore);
    executedBatch = null;
    resultRecords = Collections.synchronizedList(new ArrayList<>());
  }

  @Override
  protected void doTearDown() throws Exception {
    // Only flows started through doTest set executedBatch, so FlowAssert verification is skipped
    // when a test executes a job directly.
    if (executedBatch != null) {
      FlowAssert.verify(executedBatch);
    }
    // The work manager is stopped before the streaming check so that no batch work keeps cursors
    // open while they are counted.
    batchWorkManager.stop();
    assertAllStreamingResourcesClosed();
    super.doTearDown();
  }

  private void assertAllStreamingResourcesClosed() {
    StreamingStatistics stats = streamingManager.getStreamingStatistics();
    // Retries every 100 ms for up to 10 s; the probe passes only once both the open cursor
    // provider count and the open cursor count reach zero.
    new PollingProber(10000, 100).check(new JUnitLambdaProbe(() -> {
      MatcherAssert.assertThat("There're still open cursor providers", stats.getOpenCursorProvidersCount(),
                               CoreMatchers.is(0));
      MatcherAssert.assertThat("There're still open cursors", stats.getOpenCursorsCount(), CoreMatchers.is(0));
      return true;
    }));
  }

  @Override
  protected void doTearDownAfterMuleContextDispose() throws Exception {
    super.doTearDownAfterMuleContextDispose();
    assertNoMemoryLeaks();
  }

  // Runs after the context is disposed and inspects only the last job instance set by doTest;
  // nothing is checked when no job ran through it.
  private void assertNoMemoryLeaks() {
    if (jobInstance == null) {
      return;
    }

    if (isTestMemoryLeaks()) {
      assertNoOpenTransactions();
      BatchJobAdapter job = getJob(jobInstance);
      for (BatchStep step : job.getSteps()) {
        BatchStepAdapter stepAdapter = (BatchStepAdapter) step;
        Assert.assertNull(stepAdapter.getErrorHistory(jobInstance));
        BatchStepAggregator aggregator = stepAdapter.getBatchStepAggregator();
        if (aggregator != null) {
          // Streaming aggregators may hold leftovers; the size must be a whole number of blocks,
          // e.g. block size 100 with 200 pending passes but 250 fails.
          if (aggregator.isStreaming()) {
            // there can still be some records waiting for processing which are smaller than the block size
            Assert.assertEquals(0, aggregator.size(jobInstance) % job.getBlockSize());
          } else {
            // A non-streaming aggregator must have released every record of the instance.
            Assert.assertEquals(0, aggregator.size(jobInstance));
          }
        }
      }
    }
  }

  // Final, so the override point is isAssertNoOpenTransactions; the count comes from the engine's
  // transaction context factory.
  protected final void assertNoOpenTransactions() {
    if (isAssertNoOpenTransactions()) {
      BatchTransactionContextFactory transactionContextFactory = batchEngine.getBatchTransactionContextFactory();
      MatcherAssert.assertThat(transactionContextFactory.countOpenTransactions(), CoreMatchers.is(0));
    }
  }

  protected boolean isAssertNoRemainingQueueDelegates() {
    return true;
  }

  protected boolean isAssertNoOpenTransactions() {
    return true;
  }

  protected boolean isTestMemoryLeaks() {
    return true;
  }

  // Processor placed in flows to capture the current batch record into resultRecords and return
  // the event unchanged.
  public static class BatchResultRecorder extends AbstractComponent implements Processor {

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      try {
        // If BatchUtils.getRecord throws IllegalStateException, the event passes through and
        // nothing is recorded.
        resultRecords.add(BatchUtils.getRecord(event));
      } catch (IllegalStateException e) {
        // Ignore
      }
      return event;
    }

  }

  protected void awaitJobTermination() throws Exception {
    awaitJobTermination(TIMEOUT);
  }

  protected void awaitJobTermination(long timeoutSecs) throws Exception {
    // Wait to unblock test
    helper.awaitJobTermination(timeoutSecs * 1000, 500);
  }

  protected boolean wasJobSuccessful() {
    return helper.wasJobSuccessful();
  }

  protected void assertJobWasSuccessful() {
    helper.assertJobWasSuccessful();
  }

  // Reloads the instance from the store by owner job name and id, so callers see the stored state
  // rather than the flow's returned copy.
  protected BatchJobInstanceAdapter getUpdatedInstance(BatchJobInstance jobInstance) {
    return jobInstanceStore.getJobInstance(jobInstance.getOwnerJobName(), jobInstance.getId());
  }

  protected BatchJobAdapter getJob(BatchJobInstance jobInstance) {
    return getJob(jobInstance.getOwnerJobName());
  }

  protected BatchJobAdapter getJob(String name) {
    // Casts to the engine adapter type; get() unwraps the engine's lookup, so an unknown name
    // fails here rather than returning null.
    return (BatchJobAdapter) batchEngine.getJob(name).get();
  }

  protected BatchJobInstanceAdapter doTest(String jobName, Object testPayload) throws Exception {

    return doTest(jobName, testPayload, runner -> {
    });
  }

  // The configurator may add variables or other runner settings before the run. runNoVerify skips
  // FlowAssert at this point, because teardown verifies the flow after the job completes.
  protected BatchJobInstanceAdapter doTest(String jobName, Object testPayload, Consumer<FlowRunner> flowRunnerConfigurator)
      throws Exception {
    FlowRunner runner = flowRunner(jobName).withPayload(testPayload);
    flowRunnerConfigurator.accept(runner);

    // The flow's payload must be the created job instance, or the cast fails.
    BatchJobInstance jobInstance = (BatchJobInstance) runner
        .runNoVerify().getMessage().getPayload().getValue();

    // Stored for the leak checks, and executedBatch is stored for teardown verification.
    this.jobInstance = getUpdatedInstance(jobInstance);
    this.executedBatch = jobName;

    return this.jobInstance;
  }

  protected BatchJobInstanceAdapter doTestWithJsonPayload(String jobName, Object testPayload)
      throws Exception {
    // Same as doTest, but the payload is tagged application/json so the flow parses it as JSON.
    FlowRunner runner = flowRunner(jobName).withPayload(testPayload).withMediaType(MediaType.APPLICATION_JSON);
    BatchJobInstance jobInstance = (BatchJobInstance) runner
        .runNoVerify().getMessage().getPayload().getValue();

    this.jobInstance = getUpdatedInstance(jobInstance);
    this.executedBatch = jobName;

    return this.jobInstance;
  }

  protected <T> List<T> getResultPayloads() throws Exception {
    List<T> result = new ArrayList<>(resultRecords.size());
    for (Record record : resultRecords) {
      // Records may hold payloads wrapped in TypedValue; unwrap returns the plain value, and the
      // generic cast is unchecked.
      result.add(TypedValue.unwrap(record.getPayload()));
    }
    return result;
  }

  protected List<String> createRandomPayload(int howMany) {
    List<String> payload = new ArrayList<>(howMany);
    for (int i = 0; i < howMany; i++) {
      // Ten characters, digits only (letters=false, numbers=true).
      payload.add(RandomStringUtils.random(10, false, true));
    }

    return payload;
  }

  protected void assertRecordsUpperCasePipes(List<Record> records) {
    for (Record record : records) {
      assertUpperCasePipes(TypedValue.unwrap(record.getPayload()).toString());
    }
  }

  protected void assertUpperCasePipes() throws Exception {
    assertUpperCasePipes(getResultPayloads());
  }

  protected <T> void assertUpperCasePipes(Collection<T> values) throws Exception {
    for (T value : values) {
      assertUpperCasePipes(value.toString());
    }
  }

  // For example, "\"abc|ABC\"" loses its quotes, then splits into "abc" and "ABC" and passes;
  // "a|b|c" fails because it yields three parts.
  protected void assertUpperCasePipes(String value) {
    value = value.replaceAll("\"", "");
    String[] payload = value.split("\\|");
    MatcherAssert.assertThat(payload.length, CoreMatchers.is(2));
    MatcherAssert.assertThat(payload[1], CoreMatchers.is(payload[0].toUpperCase()));
  }

  protected void resetBatchJobTestStatus() {
    helper.resetBatchTestJobStatus();
  }

  // The error details are built only when an error exists, so a failing assertion reports the
  // error type, step and description.
  protected void assertStepWithoutErrors(Record record, String step) {
    BatchError assertionsStepError = record.getErrorForStep(step);
    String message = "";
    if (assertionsStepError != null) {
      message =
          String.format("Found unexpected error '%s' in step '%s': %s",
                        assertionsStepError.getErrorType(),
                        step,
                        assertionsStepError.getDetailedDescription());
    }
    MatcherAssert.assertThat(message, assertionsStepError, Matchers.nullValue());
  }
}
