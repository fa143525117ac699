/*
 * Functional tests that run batch jobs from a configured set of flows, then check job status,
 * record counts, step results and notifications once each job ends. The static payloads list and
 * invocationCount counter act as sinks: the static capture methods and the nested recorder write
 * to them from inside running jobs, and the test methods read them after awaitJobTermination
 * returns. doSetUp replaces both sinks before every test, so counts never carry over between
 * tests. Inputs come in many forms (lists, cursor iterators, JSON strings, byte streams,
 * repeatable stream providers, a mocked streaming iterator) to check that each one is split into
 * the same records.
 */
package com.garletia.mule.test.batch;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.FAILED_PROCESS_RECORDS;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
import static java.lang.System.currentTimeMillis;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.synchronizedList;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.CoreMatchers.sameInstance;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.hamcrest.core.IsNot.not;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.api.metadata.MediaType.APPLICATION_JSON;
import static org.mule.runtime.api.metadata.TypedValue.of;
import static org.mule.runtime.api.metadata.TypedValue.unwrap;
import static org.mule.tck.core.streaming.TestStreamingUtils.withCursoredEvent;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import io.qameta.allure.Issue;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.mule.functional.api.flow.FlowRunner;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.DefaultMuleAuthentication;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.security.AbstractSecurityProvider;
import org.mule.runtime.core.api.security.DefaultMuleCredentials;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.streaming.bytes.InMemoryCursorStreamConfig;
import org.mule.runtime.core.api.streaming.bytes.factory.InMemoryCursorStreamProviderFactory;
import org.mule.runtime.core.api.streaming.iterator.StreamingIterator;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;
import org.mule.tck.core.streaming.ByteArrayCursorStreamProvider;
import org.mule.tck.core.streaming.DummyByteBufferManager;
import org.mule.tck.core.streaming.ListCursorIteratorProvider;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;
import org.mule.tck.processor.FlowAssert;

/**
 * Each test follows the same order: start a flow with doTest or flowRunner, wait for the job to
 * end, check that it succeeded, then inspect the sinks or a re-read job instance.
 */
public class SimpleBatchTestCase extends AbstractBatchTestCase {

  /**
   * Static so the static capture methods and the static nested recorder can reach it. It is read
   * only after the job ends.
   */
  private static List<Object> payloads;
  /**
   * Incremented by countInvocation. The tests compare its final value to an exact expected number
   * of calls.
   */
  private static AtomicInteger invocationCount;

  /**
   * Injected so repeatableStreamAsInput can build a cursor provider factory tied to the runtime's
   * streaming manager.
   */
  @Inject
  private StreamingManager streamingManager;

  /**
   * super.doSetUp runs first, then both sinks are replaced. The list is synchronized so that adds
   * from several threads are serialized. The counter starts at zero, which the exact counts in
   * assertInvocations rely on.
   */
  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    payloads = synchronizedList(new ArrayList<>());
    invocationCount = new AtomicInteger(0);
  }

  @Override
  protected String getConfigFile() {
    return "simple-batch-config.xml";
  }

  @Test
  public void basic() throws Exception {
    triggerJob("basic");
  }

  @Test
  @Issue("W-16124318")
  public void basicWithSecurityContext() throws Exception {
    // The configurer runs against the FlowRunner before the flow starts, so the job is triggered
    // with a security context already set.
    triggerJob("basic", flowRunner -> {
      try {
        DefaultMuleCredentials credentials = new DefaultMuleCredentials("pepe", new char[] {'1', '2', '3', '4'});
        // The authenticate override returns its argument unchanged, so any credentials count as
        // authenticated.
        AbstractSecurityProvider securityProvider = new AbstractSecurityProvider("batch-test") {

          @Override
          public Authentication authenticate(Authentication authentication)
              throws org.mule.runtime.api.security.SecurityException {
            return authentication;
          }
        };

        // initialise runs before createSecurityContext so the provider is set up before it builds
        // a context.
        securityProvider.initialise();

        flowRunner.withSecurityContext(securityProvider.createSecurityContext(new DefaultMuleAuthentication(credentials)));
      } catch (Exception e) {
        // The Consumer lambda cannot throw checked exceptions, so any setup failure is rethrown
        // unchecked and fails the test.
        throw new RuntimeException(e);
      }
    });
  }

  @Test
  public void basicWithRestart() throws Exception {
    triggerJob("basic");

    // The sink is replaced before the second run because assertBatchWithTestPayload expects
    // exactly one entry per record. Entries left from the first run would double the count.
    payloads = synchronizedList(new ArrayList<>());
    restartBatchEngine();

    resetBatchJobTestStatus();
    triggerJob("basic");
  }

  @Test
  public void cursorIteratorProviderPayload() throws Exception {
    List<String> testPayload = createTestPayload();
    CursorIteratorProvider provider = new ListCursorIteratorProvider(testPayload);

    // The provider itself is passed as the payload. cursorIteratorPayload passes an open cursor
    // instead, and both must give the same records.
    BatchJobInstance jobInstance = doTest("basic", provider);
    assertBatchWithTestPayload(jobInstance, testPayload);
  }

  @Test
  public void cursorIteratorPayload() throws Exception {
    List<String> testPayload = createTestPayload();
    CursorIteratorProvider provider = new ListCursorIteratorProvider(testPayload);
    BatchJobInstance jobInstance = doTest("basic", provider.openCursor());
    assertBatchWithTestPayload(jobInstance, testPayload);
  }

  @Test
  public void cursorIteratorInsideStep() throws Exception {
    List<String> testPayload = createTestPayload();
    doTest("cursorIteratorInsideStep", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
  }

  @Test
  public void cursorIteratorAsInputVariable() throws Exception {
    doTest("cursorIteratorAsInputVariable", createTestPayload());
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
  }

  @Test
  public void empty() throws Exception {
    // With no records the job must still end SUCCESSFUL, report zero records and send no
    // per-record or process-records-begin notifications.
    BatchJobInstance jobInstance = doTest("basic", emptyList());
    awaitJobTermination();

    // The instance returned at trigger time is re-read so that its status reflects the finished
    // job.
    jobInstance = getUpdatedInstance(jobInstance);

    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
    assertThat(jobInstance.getRecordCount(), is(0l));
    assertThat(listener.getStepRecordStart(), is(0));
    assertThat(listener.getStepRecordEnd(), is(0));

    assertThat(listener.getJobProcessRecordBegin(), is(0));

    assertThat(listener.getOnCompleteFailed(), is(0));
  }

  @Test
  public void simpleAggregator() throws Exception {
    List<String> testPayload = createTestPayload();
    doTest("simpleAggregator", testPayload);
    assertSimpleJob(testPayload);
  }

  @Test
  public void aggregatorWithNullValues() throws Exception {
    // An empty string starts the flow. The check below expects one aggregate of three entries
    // whose last entry is null, so the aggregator keeps null values instead of dropping them.
    doTest("aggregatorWithNullValues", "");
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(1));

    List<String> aggregated = new ArrayList<>((List<String>) payloads.get(0));
    assertThat(aggregated, hasSize(3));
    assertThat(aggregated.get(0), is(notNullValue()));
    assertThat(aggregated.get(1), is(notNullValue()));
    assertThat(aggregated.get(2), is(nullValue()));
  }

  @Test
  public void jobWithTarget() throws Exception {
    List<String> testPayload = createTestPayload();
    // The job result is stored in the myTarget variable as a Message wrapping the
    // BatchJobInstance. The event payload must stay the same list object.
    CoreEvent event = flowRunner("jobWithTarget").withPayload(testPayload).run();
    final Message message = (Message) event.getVariables().get("myTarget").getValue();
    assertThat(message.getPayload().getValue(), is(instanceOf(BatchJobInstance.class)));
    assertThat(event.getMessage().getPayload().getValue(), is(sameInstance(testPayload)));

    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
  }

  @Test
  public void jsonInput() throws Exception {
    final String payload = "[\"Apple\", \"Banana\", \"Kiwi\"]";
    flowRunner("simpleAggregator").withPayload(payload).withMediaType(APPLICATION_JSON).run();
    assertSimpleJob(createTestPayload());
  }

  @Test
  public void aggregatorWithJsonObjects() throws Exception {
    // The null check makes a missing resource fail clearly here, before the flow receives a null
    // payload.
    InputStream payload = this.getClass().getResourceAsStream("/json-array.json");
    assertThat(payload, not(nullValue()));
    flowRunner("aggregatorWithJsonObjects").withPayload(payload).withMediaType(APPLICATION_JSON).run();
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));

    String expected =
        "{\n" +
            "  \"EmpDet\": [\n" +
            "    {\n" +
            "      \"name\": \"Ram\",\n" +
            "      \"surname\": \"Ram1\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"name\": \"Krish\",\n" +
            "      \"surname\": \"Krish1\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"name\": \"Sam\",\n" +
            "      \"surname\": \"Sam1\"\n" +
            "    }\n" +
            "  ]\n" +
            "}";
    String actual = (String) payloads.get(0);

    // Both sides drop every newline and space, including those inside string values, so only the
    // tokens and their order are compared.
    assertThat(normalizeJson(actual), equalTo(normalizeJson(expected)));
  }

  private String normalizeJson(String json) {
    // replaceAll takes a regex, but a single space matches only literal spaces, so tabs or
    // carriage returns would still be compared.
    return json.replace("\n", "").replaceAll(" ", "");
  }

  @Test
  public void jsonInputStream() throws Exception {
    final String payload = "[\"Apple\", \"Banana\", \"Kiwi\"]";
    // The same JSON array is sent as a one-shot byte stream. jsonInputStreamProvider sends it as a
    // repeatable provider, and both must give the same aggregate as the plain string.
    flowRunner("simpleAggregator").withPayload(new ByteArrayInputStream(payload.getBytes())).withMediaType(APPLICATION_JSON).run();
    assertSimpleJob(createTestPayload());
  }

  @Test
  public void jsonInputStreamProvider() throws Exception {
    final String payload = "[\"Apple\", \"Banana\", \"Kiwi\"]";
    ByteArrayCursorStreamProvider provider = new ByteArrayCursorStreamProvider(payload.getBytes());
    flowRunner("simpleAggregator").withPayload(provider).withMediaType(APPLICATION_JSON).run();
    assertSimpleJob(createTestPayload());
  }

  @Test
  public void repeatableStreamAsInput() throws Exception {
    Object payload = new ByteArrayInputStream("[\"Apple\", \"Banana\", \"Kiwi\"]".getBytes());
    // A throwaway event built from testEvent() only supplies a root event context to own the
    // cursor provider created below.
    final CoreEvent event = CoreEvent.builder(testEvent()).message(Message.of(payload)).build();

    InMemoryCursorStreamConfig.getDefault();
    final InMemoryCursorStreamProviderFactory cursorProviderFactory =
        new InMemoryCursorStreamProviderFactory(new DummyByteBufferManager(), InMemoryCursorStreamConfig.getDefault(),
                                                this.streamingManager);
    // The factory wraps the raw stream into a repeatable in-memory cursor provider bound to that
    // root context, so the job can reopen it.
    payload = cursorProviderFactory.of(((BaseEventContext) event.getContext()).getRootContext(), (InputStream) payload,
                                       DefaultComponentLocation.fromSingleComponent("simpleAggregator"));
    flowRunner("simpleAggregator").withPayload(payload).withMediaType(APPLICATION_JSON).run();
    // The context is completed only after the job assertions, so the provider stays open while the
    // job reads the stream.
    assertSimpleJob(createTestPayload());
    ((BaseEventContext) event.getContext()).success();
  }

  /**
   * Expects all records to be gathered into a single aggregate. It copies that aggregate before
   * checking it, because the stored list may be unmodifiable.
   */
  private void assertSimpleJob(List<String> testPayload) throws Exception {
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(1));

    List<String> aggregated = new ArrayList<>((List<String>) payloads.get(0));

    assertThat(aggregated.size(), is(testPayload.size()));
    assertUpperCasePipes(aggregated);
  }

  @Test
  public void aggregatorInMiddleOfJob() throws Exception {
    final int count = 1000;
    List<String> payload = createRandomPayload(count);

    // The expected count is records plus a tenth of them: for 1000 records, 1000 + 1000 / 10 =
    // 1100 invocations.
    assertInvocations("aggregatorInMiddleOfJob", payload, payload.size() + payload.size() / 10);
  }

  @Test
  public void countAggregatorInvocations() throws Exception {
    final int howMany = 1000;
    List<String> testPayload = createRandomPayload(1000);
    doTest("countAggregatorInvocations", testPayload);

    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    // One payload per record and one counted invocation per ten records: 1000 records give 1000
    // entries and 100 invocations.
    assertThat(payloads.size(), is(1000));
    assertThat(invocationCount.get(), is(100));
  }

  @Test
  public void countAggregatorInvocationsWithOnlyOneRecord() throws Exception {
    final int howMany = 1;
    List<String> testPayload = createRandomPayload(1);
    doTest("countAggregatorInvocations", testPayload);

    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(1));
    // A single record still gives one invocation, so a group smaller than ten is still processed.
    assertThat(invocationCount.get(), is(1));
  }

  @Test
  public void unmodifiableAggregatorPayload() throws Exception {
    List<String> testPayload = createTestPayload();
    doTest("unmodifiableAggregatorPayload", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));

    // The check is made on every stored payload, not only the first. The size check afterwards
    // makes sure exactly one was stored.
    payloads.forEach(payload -> {
      assertThat(payload, is(instanceOf(List.class)));
      try {
        ((List<String>) payload).add("shouldFail");
        // fail throws AssertionError, which is not an Exception, so it escapes the empty catch
        // below. Only the expected rejection of add is swallowed.
        fail("Was expecting to fail");
      } catch (Exception e) {
      }
    });

    assertThat(payloads.size(), is(1));
  }

  @Test
  public void flushedAggregator() throws Exception {
    List<String> testPayload = createTestPayload();
    // Two extra records are appended, and the check expects two aggregates. Their concatenated
    // contents must cover every record, so the last partial group is still emitted.
    testPayload.add("kiwi");
    testPayload.add("guarana");

    doTest("simpleAggregator", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(2));

    // The first aggregate is copied into a new list before the second is appended, since the
    // stored lists may not accept additions.
    List<String> aggregatored = new ArrayList<>((List<String>) payloads.get(0));
    aggregatored.addAll((List<String>) payloads.get(1));

    assertThat(aggregatored.size(), is(testPayload.size()));
    assertUpperCasePipes(aggregatored);
  }

  @Test
  public void preparePhase() throws Exception {
    List<String> testPayload = createTestPayload();
    doTest("preparePhase", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));

    // The expected record list is rebuilt with the same two extra items, to compare against what
    // the flow itself produced.
    testPayload = createTestPayload();
    testPayload.add("kiwi");
    testPayload.add("guarana");

    assertThat(payloads.size(), is(2));

    List<String> aggregatored = new ArrayList<>((List<String>) payloads.get(0));
    aggregatored.addAll((List<String>) payloads.get(1));

    assertThat(aggregatored.size(), is(testPayload.size()));
    assertUpperCasePipes(aggregatored);

  }

  @Test
  public void notifications() throws Exception {
    List<String> testPayload = createTestPayload();
    BatchJobInstanceAdapter jobInstance = doTest("basic", testPayload);
    assertBatchWithTestPayload(jobInstance, testPayload);

    assertThat(listener.getJobProcessRecordBegin(), is(1));
    assertThat(listener.getJobSuccessful(), is(1));
    assertThat(listener.getJobCancelled(), is(0));
    assertThat(listener.getJobFailedProcessRecords(), is(0));
    assertThat(listener.getJobStopped(), is(0));

    assertThat(listener.getLoadPhaseBegin(), is(1));
    assertThat(listener.getLoadPhaseEnd(), is(1));
    assertThat(listener.getLoadPhaseProgress(), is(1));
    assertThat(listener.getLoadPhaseFailed(), is(0));

    // Only a lower bound is checked, since the number of progress updates may vary from run to
    // run.
    assertThat(listener.getProgressUpdate(), greaterThanOrEqualTo(2));

    assertThat(listener.getStepJobEnd(), is(2));

    assertThat(listener.getStepAggregatorStart(), is(0));
    assertThat(listener.getStepAggregatorEnd(), is(0));
    assertThat(listener.getStepAggregatorFail(), is(0));

    // Each record passes through two steps. For N records, 2 * N step-record start and end
    // notifications are expected, with N from a fresh createTestPayload call.
    final int stepsTimesRecords = 2 * createTestPayload().size();
    assertThat(listener.getStepRecordStart(), is(stepsTimesRecords));
    assertThat(listener.getStepRecordEnd(), is(stepsTimesRecords));
    assertThat(listener.getStepRecordFail(), is(0));
    // The last notification must carry the correlation id of the event that triggered the job.
    assertThat(listener.getNotification().getCorrelationId(), equalTo(jobInstance.getBatchEvent().getCorrelationId()));
  }

  @Test
  public void onCompleteStep() throws Exception {
    List<Map<String, String>> testPayload = createMapTestPayload();
    doTest("onCompleteStep", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));

    assertThat(payloads.get(0), instanceOf(BatchJobResult.class));
  }

  @Test
  public void onCompleteStepWithTotalFail() throws Exception {
    List<Map<String, String>> testPayload = createMapTestPayload();
    doTest("onCompleteStepWithTotalFail", testPayload);
    awaitJobTermination();
    // The job is expected not to succeed, yet the on-complete phase still runs and records a
    // BatchJobResult.
    assertThat(wasJobSuccessful(), is(false));

    assertThat(payloads.get(0), instanceOf(BatchJobResult.class));
  }

  @Test
  public void immutableResultInOnComplete() throws Exception {
    String flowName = "immutableResultInOnComplete";
    doTest(flowName, createTestPayload());
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    // FlowAssert.verify checks the assertions declared inside the named flow after the job has
    // run.
    FlowAssert.verify(flowName);
  }

  @Test
  public void optionalSteps() throws Exception {
    List<String> testPayload = createTestPayload();
    doTest("optionalSteps", testPayload);

    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));

    // One record is expected to skip the steps that change records. It comes back as the unchanged
    // value orange, exactly once, and every other record must pass assertUpperCasePipes.
    assertThat(resultRecords, hasSize(testPayload.size() - 1));
    boolean orangeFound = false;
    for (Record record : resultRecords) {
      if ("orange".equals(unwrap(record.getPayload()))) {
        if (orangeFound) {
          fail("orange found twice");
        }

        orangeFound = true;
      } else {
        assertUpperCasePipes(unwrap(record.getPayload()).toString());
      }
    }
  }

  @Test
  public void exceptionOnAcceptExpression() throws Exception {
    List<String> testPayload = createTestPayload();
    BatchJobInstanceAdapter jobInstance = doTest("exceptionOnAcceptExpression", testPayload);

    // The record count is read before termination. It must already equal the input size once
    // doTest returns.
    assertThat(jobInstance.getRecordCount(), is((long) testPayload.size()));
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(false));
    jobInstance = getUpdatedInstance(jobInstance);

    assertThat(testPayload.size(), is(payloads.size()));
    assertUpperCasePipes(payloads);
    assertThat(jobInstance.getStatus(), is(FAILED_PROCESS_RECORDS));

    final String EXCEPTION_STEP_NAME = "exception";
    // Every record must fail in the step named exception, both in the job totals and in that
    // step's result, and each result record must carry an error for that step.
    assertThat(jobInstance.getResult().getFailedRecords(), is((long) testPayload.size()));
    assertThat(jobInstance.getResult().getResultForStep(EXCEPTION_STEP_NAME).getFailedRecords(), is((long) testPayload.size()));

    assertThat(resultRecords.size(), is(testPayload.size()));
    for (Record record : resultRecords) {
      assertThat(record.getErrorForStep(EXCEPTION_STEP_NAME), notNullValue());
    }
  }

  @Test
  public void optionalStepsWithAcceptExpression() throws Exception {
    String json = "[{ \"age\": 22 }, { \"age\": 20 }]";
    doTestWithJsonPayload("optionalStepsWithAcceptExpression", json);

    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(resultRecords.size(), is(1));
    // Of the two JSON objects only one passes the acceptance rule. Its payload is raw bytes,
    // decoded with the platform charset for the substring check.
    assertThat(new String((byte[]) unwrap(resultRecords.get(0).getPayload())), containsString("\"age\": 22"));
  }

  @Test
  public void optionalStepsWithAggregator() throws Exception {
    List<String> testPayload = createTestPayload();
    doTest("optionalStepsWithAggregator", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    List<String> fruits = (List<String>) payloads.get(0);
    // The aggregator skips the orange record, so the aggregate holds one fewer item than the input
    // and no orange.
    assertThat(fruits.size(), is(testPayload.size() - 1));
    assertThat(fruits, not(hasItem("orange")));
  }

  @Test
  public void optionalStepsWithAggregatorUsingAcceptExpression() throws Exception {
    List<String> testPayload = createTestPayload();
    doTest("optionalStepsWithAggregatorUsingAcceptExpression", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    List<String> fruits = (List<String>) payloads.get(0);
    assertThat(fruits.size(), is(testPayload.size() - 1));
    assertThat(fruits, not(hasItem("orange")));
  }

  @Test
  public void elapsedTime() throws Exception {
    List<String> testPayload = createTestPayload();

    // Wall-clock time covers triggering and waiting, so the job's own elapsed time must be
    // positive and no larger than this span.
    long start = currentTimeMillis();
    BatchJobInstance jobInstance = doTest("basic", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));

    long elapsed = currentTimeMillis() - start;
    // The engine must still return a job for the instance after it has ended.
    BatchJobAdapter job = batchEngine.getJobFor(jobInstance);
    assertThat(job, not(nullValue()));
    jobInstance = getUpdatedInstance(jobInstance);
    assertThat(jobInstance.getResult().getElapsedTimeInMillis(), is(jobInstance.getResult().getElapsedTimeInMillis()));
    assertThat(jobInstance.getResult().getElapsedTimeInMillis(), greaterThan(0l));
    assertThat(jobInstance.getResult().getElapsedTimeInMillis(), lessThanOrEqualTo(elapsed));
  }

  @Test
  public void autoPagingIterator() throws Exception {
    final int fakeSize = 100;
    final List<String> testPayload = createTestPayload();
    final Iterator<String> it = testPayload.iterator();

    // The mock reports a size of 100 but yields only the real test items. The total-record check
    // proves the job counts what it iterates, not the reported size.
    final StreamingIterator<String> payload = mock(StreamingIterator.class);
    when(payload.getSize()).thenReturn(fakeSize);
    when(payload.hasNext()).thenAnswer(invocation -> it.hasNext());
    when(payload.next()).thenAnswer(invocation -> it.next());

    BatchJobInstance jobInstance = doTest("basic", payload);
    assertThat(jobInstance.getResult().getTotalRecords(), is((long) testPayload.size()));
    awaitJobTermination();
  }

  @Test
  public void stepWithOneWayOutbound() throws Exception {
    List<String> testPayload = createTestPayload();
    BatchJobInstance jobInstance = doTest("stepWithOneWayOutbound", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(testPayload.size()));
    assertUpperCasePipes(payloads);

    jobInstance = getUpdatedInstance(jobInstance);
    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
  }

  @Test
  public void aggregatorWithOneWayOutbound() throws Exception {
    List<String> testPayload = createTestPayload();
    BatchJobInstance jobInstance = doTest("aggregatorWithOneWayOutbound", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(testPayload.size()));
    assertUpperCasePipes(payloads);

    jobInstance = getUpdatedInstance(jobInstance);
    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
  }

  @Test
  public void onCompleteWithOneWayOutbound() throws Exception {
    List<String> testPayload = createTestPayload();
    BatchJobInstance jobInstance = doTest("onCompleteWithOneWayOutbound", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(1));

    assertThat(payloads.get(0), instanceOf(BatchJobResult.class));

    jobInstance = getUpdatedInstance(jobInstance);
    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
  }

  @Test
  public void inputWithOneWayOutbound() throws Exception {
    List<String> testPayload = createTestPayload();
    BatchJobInstance jobInstance = doTest("inputWithOneWayOutbound", testPayload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(testPayload.size()));
    assertUpperCasePipes(payloads);

    jobInstance = getUpdatedInstance(jobInstance);
    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
  }

  @Test
  public void recursiveJob() throws Exception {
    List<String> testPayload = createTestPayload();
    doTest("recursiveJob", testPayload);

    // Polls every 500 ms for up to 40 seconds until two jobs have succeeded, the triggered job and
    // the one started from inside it.
    PollingProber prober = new PollingProber(40000, 500);
    prober.check(new Probe() {

      @Override
      public boolean isSatisfied() {
        return listener.getJobSuccessful() == 2;
      }

      @Override
      public String describeFailure() {
        return "timeout while waiting for recursive jobs";
      }
    });

    // The sink must hold the original items in order followed by one extra entry, kiwi.
    assertThat(payloads.size(), is(testPayload.size() + 1));

    int i;
    for (i = 0; i < testPayload.size(); i++) {
      assertThat(payloads.get(i), is(testPayload.get(i)));
    }

    assertThat(payloads.get(i), is("kiwi"));
  }

  @Test
  public void choiceInStep() throws Exception {
    doTest("choiceInStep", createTestPayload());
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
  }

  @Test
  public void foreachInOnComplete() throws Exception {
    assertInvocations("foreachInOnComplete", createTestPayload());
  }

  @Test
  public void parallelForeachInOnComplete() throws Exception {
    assertInvocations("parallelForeachInOnComplete", createTestPayload());
  }

  @Test
  public void foreachInStep() throws Exception {
    List<String> payload = createTestPayload();
    // Each record is expected to cause three invocations, so the expected count is three times the
    // number of records.
    assertInvocations("foreachInStep", createTestPayload(), payload.size() * 3);
  }

  @Test
  public void parallelForeachInStep() throws Exception {
    List<String> payload = createTestPayload();
    assertInvocations("parallelForeachInStep", createTestPayload(), payload.size() * 3);
  }

  @Test
  public void foreachInInput() throws Exception {
    assertInvocations("foreachInInput", createTestPayload());
  }

  @Test
  public void parallelForeachInInput() throws Exception {
    assertInvocations("parallelForeachInInput", createTestPayload());
  }

  @Test
  public void jobTriggeredInForeach() throws Exception {
    List<String> testPayload = createTestPayload();
    // The whole list is wrapped as the single element of another list, so the job receives one
    // record holding the list.
    BatchJobInstance jobInstance = doTest("jobTriggeredInForeach", asList(testPayload));
    assertBatchWithTestPayload(jobInstance, testPayload);
  }

  @Test
  public void eventChangedInInput() throws Exception {
    BatchJobInstance jobInstance = doTest("eventChangedInInput", "");
    assertBatchWithTestPayload(jobInstance);
  }

  @Test
  public void scatterGather() throws Exception {
    BatchJobInstance jobInstance = doTest("scatterGather", "");
    assertBatchWithTestPayload(jobInstance);
  }

  @Test
  public void tryHandler() throws Exception {
    List<String> payload = createTestPayload();
    doTest("try", payload);

    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payload, hasSize(payload.size()));
    // Every captured value must be the literal catched.
    payloads.forEach(value -> assertThat(value, equalTo("catched")));
  }

  private void assertBatchWithTestPayload(BatchJobInstance jobInstance) throws Exception {
    assertBatchWithTestPayload(jobInstance, createTestPayload());
  }

  /**
   * Waits for termination, checks success, expects one captured payload per input record, then
   * re-reads the instance to confirm the final SUCCESSFUL status.
   */
  private void assertBatchWithTestPayload(BatchJobInstance jobInstance, List<String> testPayload) throws Exception {
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(payloads.size(), is(testPayload.size()));
    assertUpperCasePipes(payloads);

    jobInstance = getUpdatedInstance(jobInstance);
    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
  }

  /**
   * Defaults the expected count to one invocation per record.
   */
  private void assertInvocations(String jobName, List<?> payload) throws Exception {
    assertInvocations(jobName, payload, payload.size());
  }

  /**
   * The counter is read only after awaitJobTermination, so invocations still running in the job
   * are included.
   */
  private void assertInvocations(String jobName, Object payload, int expected) throws Exception {
    doTest(jobName, payload);
    awaitJobTermination();
    assertThat(wasJobSuccessful(), is(true));
    assertThat(invocationCount.get(), is(expected));
  }

  /**
   * Normalizes each payload before storing it, so that tests compare plain values instead of
   * streams or wrappers. The original event, not the cursored copy, is passed on to super.process.
   */
  public static final class PayloadAccumulateResultRecorder extends BatchResultRecorder {

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      // withCursoredEvent lets the payload be read inside the callback without using up a stream
      // that later processing still needs.
      withCursoredEvent(event, cursoredEvent -> {
        Object value = cursoredEvent.getMessage().getPayload().getValue();
        // Each element is handled in order. A TypedValue is unwrapped first, then a CursorProvider
        // is opened, then an InputStream is read to a String. A wrapped byte-stream provider
        // therefore ends up as text.
        if (value instanceof Collection<?> collectionValue) {
          value = collectionValue
              .stream()
              .map(v -> {
                if (v instanceof TypedValue typedValue) {
                  v = typedValue.getValue();
                }
                if (v instanceof CursorProvider cursorProviderValue) {
                  v = cursorProviderValue.openCursor();
                }
                if (v instanceof InputStream inputStreamValue) {
                  try {
                    // Reads with the platform default charset. IOException is rethrown unchecked
                    // because the lambda cannot throw checked exceptions.
                    v = IOUtils.toString(inputStreamValue);
                  } catch (IOException e1) {
                    throw new RuntimeException(e1);
                  }
                }

                return v;
              })
              .toList();
        } else if (value instanceof CursorStream cursorStreamValue) {
          try {
            // A cursor stream payload is read whole into a String.
            value = IOUtils.toString(cursorStreamValue);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        } else if (value instanceof TypedValue typedValue) {
          value = typedValue.getValue();
        }

        // Other payload types are stored unchanged.
        payloads.add(value);
        return cursoredEvent;
      });
      return super.process(event);
    }
  }

  /**
   * Replaces the event's payload with a {@link CursorIteratorProvider} of test items
   */
  public static final class CursorIteratorFactory extends AbstractComponent implements Processor {

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      // The TypedValue wrapper lets the payload's data type be derived from the provider rather
      // than copied from the old message.
      final Message message = Message.builder(event.getMessage())
          .payload(of(new ListCursorIteratorProvider(createTestPayload())))
          .build();

      return CoreEvent.builder(event).message(message).build();
    }
  }

  /**
   * Builds three mutable maps, each with a single id entry (a, b and c), in that order.
   */
  private List<Map<String, String>> createMapTestPayload() {
    List<Map<String, String>> payload = new ArrayList<>();

    Map<String, String> map = new HashMap<>();
    map.put("id", "a");
    payload.add(map);

    map = new HashMap<>();
    map.put("id", "b");
    payload.add(map);

    map = new HashMap<>();
    map.put("id", "c");
    payload.add(map);
    return payload;
  }

  /**
   * Returns the payload unchanged so a caller's value passes straight through. Calling it before
   * doSetUp has run hits a null counter.
   */
  public static Object countInvocation(Object payload) {
    invocationCount.incrementAndGet();
    return payload;
  }

  /**
   * Returns its argument unchanged after storing it. It depends on doSetUp having created the
   * list.
   */
  public static Object capturePayload(Object payload) {
    payloads.add(payload);
    return payload;
  }

  private void triggerJob(String flowName) throws Exception {
    // A no-op configurer leaves the FlowRunner exactly as doTest sets it up.
    triggerJob(flowName, flowRunner -> {
    });
  }

  /**
   * Runs the flow with fresh test items and asserts the standard successful outcome against those
   * same items.
   */
  private void triggerJob(String flowName, Consumer<FlowRunner> flowRunnerConfigurer) throws Exception {
    List<String> testPayload = createTestPayload();
    BatchJobInstance jobInstance = doTest(flowName, testPayload, flowRunnerConfigurer);
    assertBatchWithTestPayload(jobInstance, testPayload);
  }

  /**
   * Stops and then starts the engine through its lifecycle interfaces. The casts fail if the
   * engine does not implement Stoppable and Startable.
   */
  private void restartBatchEngine() throws MuleException {
    ((Stoppable) batchEngine).stop();
    ((Startable) batchEngine).start();
  }
}
