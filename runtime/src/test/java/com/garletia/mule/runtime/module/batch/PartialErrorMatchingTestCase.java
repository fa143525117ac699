/*
 * Exercises how DefaultBatchStepAggregator maps a bulk operation result back onto records. Records
 * are fed to a size-three aggregator whose only processor returns whatever event the current test
 * has put in resultEvent. The tests then check which records were marked as failed in the step.
 * Each bulk item is expected to match the record at the same position.
 */
package com.garletia.mule.runtime.module.batch;

import static java.util.Collections.emptyList;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mule.runtime.api.config.MuleRuntimeFeature.BATCH_FIXED_AGGREGATOR_TRANSACTION_RECORD_BUFFER;
import static org.mule.runtime.api.metadata.DataType.fromObject;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;

import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepAggregator;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.api.bulk.BulkItem;
import org.mule.runtime.api.bulk.BulkItem.BulkItemBuilder;
import org.mule.runtime.api.bulk.BulkOperationResult;
import org.mule.runtime.api.bulk.BulkOperationResult.BulkOperationResultBuilder;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.reactivestreams.Publisher;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class PartialErrorMatchingTestCase extends AbstractMuleContextTestCase {

  @Rule
  public MockitoRule rule = MockitoJUnit.rule();

  private static final String jobName = "job";
  private static final String stepId = "myStep";

  /**
   * Used both as the number of mock records created and as the aggregator's size, so a full set of
   * records matches a three-item bulk result item for item.
   */
  private static final int batchSize = 3;
  private static final String testPayload = "payload";

  private DefaultBatchStepAggregator aggregator;
  private List<Processor> messageProcessors;

  @Mock
  private Processor messageProcessor;

  /**
   * The processor's answer reads this field each time it runs, so a test can replace it after
   * setUp and before adding records.
   */
  private CoreEvent resultEvent;

  @Mock
  private BatchStepAdapter step;

  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchEngine batchEngine;

  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchJobInstanceAdapter jobInstance;
  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchJobAdapter job;

  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchTransactionContext ctx;

  private List<com.garletia.mule.runtime.module.batch.api.record.Record> records;

  @Mock
  private FeatureFlaggingService featureFlaggingService;

  @Override
  protected Map<String, Object> getStartUpRegistryObjects() {
    when(componentLocator.find(any(ComponentIdentifier.class))).thenReturn(emptyList());
    // The feature flag is stubbed as disabled, so these tests cover the aggregator with
    // BATCH_FIXED_AGGREGATOR_TRANSACTION_RECORD_BUFFER off.
    when(featureFlaggingService.isEnabled(BATCH_FIXED_AGGREGATOR_TRANSACTION_RECORD_BUFFER)).thenReturn(false);
    // Each mock is put under a fixed key, so the context built for the test starts with it in its
    // registry.
    final Map<String, Object> objects = new HashMap<>();
    objects.put("_muleClassLoaderRepository", mock(ClassLoaderRepository.class));
    objects.put("_muleConfigurationComponentLocator", componentLocator);
    objects.put("core.featureFlaggingService", featureFlaggingService);
    objects.put("_flowTraceManager", Mockito.mock(FlowTraceManager.class));
    return objects;
  }

  @Before
  public void setUp() throws Exception {
    final CoreEvent initialValue = newEvent();
    resultEvent = initialValue;

    when(jobInstance.getOwnerJobName()).thenReturn(jobName);
    when(jobInstance.getId()).thenReturn("job#1");
    // Without these stubs, deep stubs on ctx would hand back fresh mocks instead of the job
    // instance and job configured here.
    when(ctx.getJobInstance()).thenReturn(jobInstance);
    when(ctx.getJob()).thenReturn(job);

    // thenAnswer rather than thenReturn defers reading resultEvent until the processor is applied,
    // which lets each test's reassignment take effect.
    when(messageProcessor.apply(any(Publisher.class))).thenAnswer(i -> Mono.just(resultEvent));

    messageProcessors = new ArrayList<>();
    messageProcessors.add(messageProcessor);

    when(step.getName()).thenReturn(stepId);

    records = new ArrayList<>();
    for (int i = 0; i < batchSize; i++) {
      records.add(newMockRecord());
    }

    final CoreEvent.Builder message = getEventBuilder().message(Message.of("test"));
    // nullable lets the stub match even when no record is passed, so every event builder the
    // aggregator asks for starts from the same test message.
    when(batchEngine.createEventBuilder(nullable(com.garletia.mule.runtime.module.batch.api.record.Record.class),
                                        any(BatchJobInstanceAdapter.class),
                                        any(CompletableFuture.class)))
                                            .thenReturn(message);

    // The size and every collaborator are set through setters before initialiseIfNeeded and start,
    // so the aggregator is fully wired when it comes up.
    aggregator = new DefaultBatchStepAggregator();
    aggregator.setAnnotations(getAppleFlowComponentLocationAnnotations());
    aggregator.setSize(batchSize);
    aggregator.setBatchEngine(batchEngine);
    aggregator.setMessageProcessors(messageProcessors);

    aggregator.setStep(step);
    aggregator.setErrorReporter(new StepErrorReporter(step, LoggerFactory.getLogger(getClass())));
    aggregator.setNotificationDispatcher(notification -> {
      muleContext.getNotificationManager().fireNotification(notification);
    });
    initialiseIfNeeded(aggregator, muleContext);
    aggregator.start();
  }

  @After
  public void tearDown() throws Exception {
    aggregator.stop();
    aggregator.dispose();
  }

  /**
   * When there are no errors set in the bulk operation, no record is marked as failed
   */
  @Test
  public void noExceptions() {
    final BulkOperationResult<String> bulk = makeBulk(null, null, null);
    resultEvent = CoreEvent.builder(resultEvent).message(Message.of(bulk)).build();

    loadRecords();
    expectNoErrors(records);
  }

  /**
   * For a bulk operation result that contains a single failure in the middle, the item in that position needs to be marked as
   * failed and the items before it must not be
   */
  @Test
  public void exceptionInTheMiddle() {
    // The items are success, failure, success, so only the record at index 1 is expected to be
    // marked as failed.
    BulkOperationResult<String> bulk = makeBulk(null, new Exception(), null);
    resultEvent = CoreEvent.builder(resultEvent).message(Message.of(bulk)).build();

    loadRecords();
    expectExceptionAtPosition(records, 1);
  }

  /**
   * If the result payload is not a bulk operation result, no record is marked as failed
   */
  @Test
  public void noTransformerAvailable() {
    // A plain Object payload is not a BulkOperationResult, so there are no per-item errors to map
    // onto records.
    final Object payload = new Object();
    resultEvent = CoreEvent.builder(resultEvent).message(Message.of(payload)).build();

    loadRecords();
    expectNoErrors(records);
  }

  /**
   * If the size of the aggregator doesn't match the number of records added, flushing marks all the records as failed
   */
  @Test
  public void sizeMismatch() {
    // Removing one record leaves two records against an aggregator size of three, while the bulk
    // result still holds three failing items.
    records.remove(0);
    BulkOperationResult<String> bulk = makeBulk(new Exception(), new Exception(), new Exception());
    resultEvent = CoreEvent.builder(resultEvent).message(Message.of(bulk)).build();

    loadRecords();
    // With fewer records than the configured size, the test calls flush explicitly so that the two
    // records added are processed.
    aggregator.flush(jobInstance);

    for (com.garletia.mule.runtime.module.batch.api.record.Record record : records) {
      expectException(record);
    }
  }


  /**
   * Builds one item per argument, in argument order: a null entry becomes a successful item with
   * payload foo, and a non-null one becomes an item carrying that exception. For example, (null,
   * e, null) yields success, failure, success.
   */
  private BulkOperationResult<String> makeBulk(Exception... exceptions) {
    BulkOperationResultBuilder<String> builder = BulkOperationResult.builder();

    for (Exception e : exceptions) {
      BulkItemBuilder<String> recordBuilder = BulkItem.builder();

      if (e != null) {
        recordBuilder.setException(e);
      } else {
        recordBuilder.setPayload("foo");
      }

      builder.addItem(recordBuilder);
    }

    return builder.build();
  }

  /**
   * Adds records one at a time, in list order, through the same transaction context, so record i
   * is expected to line up with bulk item i.
   */
  private void loadRecords() {
    for (com.garletia.mule.runtime.module.batch.api.record.Record record : records) {
      aggregator.add(record, ctx);
    }
  }

  private void withoutErrors(com.garletia.mule.runtime.module.batch.api.record.Record record) {
    verify(record, never()).markAsFailedInStep(any(BatchStep.class), any(BatchError.class));
  }

  /**
   * Uses Mockito's default of exactly one call, and same requires the step mock itself rather than
   * an equal object.
   */
  private void expectException(com.garletia.mule.runtime.module.batch.api.record.Record record) {
    verify(record).markAsFailedInStep(same(step), any(BatchError.class));
  }

  /**
   * Deep stubs let the aggregator call nested getters on the record without extra setup; only the
   * payload is given a concrete value.
   */
  private com.garletia.mule.runtime.module.batch.api.record.Record newMockRecord() {

    com.garletia.mule.runtime.module.batch.api.record.Record record =
        mock(com.garletia.mule.runtime.module.batch.api.record.Record.class, RETURNS_DEEP_STUBS);
    when(record.getPayload()).thenReturn(new TypedValue<>(testPayload, fromObject(testPayload)));
    return record;
  }

  private void expectNoErrors(List<com.garletia.mule.runtime.module.batch.api.record.Record> records) {
    records.forEach(this::withoutErrors);
  }

  /**
   * Checks that the records before position are untouched and that the one at position was failed
   * once; records after position are not checked.
   */
  private void expectExceptionAtPosition(List<com.garletia.mule.runtime.module.batch.api.record.Record> records, int position) {
    for (int i = 0; i < position; i++) {
      withoutErrors(records.get(i));
    }

    expectException(records.get(position));
  }

}
