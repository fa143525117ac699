/*
 * Checks how DefaultBatchStep handles a failure raised while it processes a record, once when the
 * accept expression throws and once with a mocked aggregator. Each test configures a fresh step
 * with mocked engine, reporter and context, initialises it, then feeds one deep-stubbed record
 * through onRecord. The shared assertErrorHandled helper then requires two outcomes. The record
 * must be marked as failed in this step, both with a BatchError and with the NullPointerException
 * itself. The step's error reporter must receive a BatchError for the transaction's job instance.
 */
package com.garletia.mule.runtime.module.batch.reporting;

import static com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes.BATCH_ERROR_TYPE;
import static java.util.Collections.singletonMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mule.runtime.api.component.AbstractComponent.LOCATION_KEY;
import static org.mule.runtime.api.component.AbstractComponent.ROOT_CONTAINER_NAME_KEY;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;
import static org.mule.tck.util.MuleContextUtils.mockContextWithServices;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStep;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchStepAggregator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@ExtendWith(MockitoExtension.class)
public class BatchStepErrorsTestCase extends AbstractMuleTestCase {

  private MuleContext muleContext;
  @Mock
  private BatchEngine batchEngine;
  @Mock
  private StepErrorReporter reporter;
  @Mock
  private BatchJobInstanceAdapter jobInstance;
  @Mock
  private BatchTransactionContext ctx;
  /**
   * Deep stubs make any chained getter on the record return another mock rather than null, so the
   * step can read nested values without extra stubbing.
   */
  @Mock(answer = RETURNS_DEEP_STUBS)
  private Record record;

  private final DefaultBatchStep step = new DefaultBatchStep();

  @BeforeEach
  public void setUp() {
    muleContext = mockContextWithServices();
    step.setAnnotations(singletonMap(ROOT_CONTAINER_NAME_KEY, "root"));
    step.setName("step");
    step.setErrorReporter(reporter);
    step.setBatchEngine(batchEngine);
    step.setMuleContext(muleContext);

    // The context hands back this job instance so the helper can match the reporter call with
    // same(jobInstance).
    when(ctx.getJobInstance()).thenReturn(jobInstance);
  }

  @Test
  void onAcceptExpressionException() throws Exception {
    ExtendedExpressionManager el = mock(ExtendedExpressionManager.class);
    // Every expression string is reported valid, so the step accepts the accept expression at
    // initialisation and only fails when it is evaluated for a record.
    when(el.isValid(anyString())).thenReturn(true);
    step.setExpressionManager(el);

    step.setAcceptExpression("null.npe()");
    ComponentLocation location = mock(ComponentLocation.class);
    when(location.getLocation()).thenReturn("location");
    // The location mock gives the step a component location string to use while it builds the
    // error for the failing record.
    step.setAnnotations(singletonMap(LOCATION_KEY, location));

    // The step must be initialised before onRecord; both tests follow this order.
    initialiseIfNeeded(step, muleContext.getInjector());
    step.onRecord(record, ctx);
    assertErrorHandled();
  }

  @Test
  void onAggregatorException() throws Exception {
    // The aggregator is a bare mock with default answers; the test expects the failure to reach
    // the same error path as in the expression case.
    DefaultBatchStepAggregator aggregator = mock(DefaultBatchStepAggregator.class);
    step.setBatchStepAggregator(aggregator);
    ComponentLocation location = mock(ComponentLocation.class);
    when(location.getLocation()).thenReturn("location");
    step.setAnnotations(singletonMap(LOCATION_KEY, location));

    initialiseIfNeeded(step, muleContext.getInjector());
    step.onRecord(record, ctx);
    assertErrorHandled();
  }

  /**
   * Captures the BatchError given to the record and the one given to the reporter, then checks the
   * same two properties on each. The expected description text is the detailed
   * NullPointerException message naming a null "jobResult".
   */
  private void assertErrorHandled() {
    final ArgumentCaptor<BatchError> batchErrorArgumentCaptor = ArgumentCaptor.forClass(BatchError.class);
    verify(record).markAsFailedInStep(same(step), batchErrorArgumentCaptor.capture());
    assertThat(batchErrorArgumentCaptor.getValue().getErrorType(), is(BATCH_ERROR_TYPE));
    assertThat(batchErrorArgumentCaptor.getValue().getDetailedDescription(), containsString("because \"jobResult\" is null"));

    final ArgumentCaptor<BatchError> batchErrorReportedArgumentCaptor = ArgumentCaptor.forClass(BatchError.class);
    verify(reporter).report(same(jobInstance), batchErrorReportedArgumentCaptor.capture());
    assertThat(batchErrorReportedArgumentCaptor.getValue().getErrorType(), is(BATCH_ERROR_TYPE));
    assertThat(batchErrorReportedArgumentCaptor.getValue().getDetailedDescription(),
               containsString("because \"jobResult\" is null"));

    // Besides the BatchError overload, the record must also be marked failed with the raw
    // NullPointerException.
    verify(record).markAsFailedInStep(same(step), any(NullPointerException.class));
  }
}
