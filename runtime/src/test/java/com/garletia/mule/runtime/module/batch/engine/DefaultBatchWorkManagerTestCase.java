/*
 * Checks several things about the default batch work manager. When jobs exist, it must get one IO
 * scheduler at start and route each job instance's record work to the job that owns it. It must
 * stop every scheduler it obtained. It must request no custom scheduler when no jobs are defined.
 * The shared setup stubs the engine and spies on the scheduler service, so each IO scheduler the
 * manager asks for is recorded in managerSchedulers for later counting and stop checks.
 */
package com.garletia.mule.runtime.module.batch.engine;

import static java.util.Collections.emptyList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.junit.MockitoJUnit.rule;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.stopIfNeeded;
import static org.mule.tck.util.MuleContextUtils.mockContextWithServices;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchRecordWork;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.DefaultBatchWorkManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.tck.SimpleUnitTestSupportSchedulerService;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class DefaultBatchWorkManagerTestCase extends AbstractMuleTestCase {

  private static final String JOB_NAME_1 = "job";
  private static final String JOB_NAME_2 = "job2";

  private final MuleContext muleContext = mockContextWithServices();

  @Rule
  public MockitoRule rule = rule();

  @Mock
  private BatchEngine batchEngine;

  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchJobAdapter job1;

  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchJobAdapter job2;

  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchJobInstanceAdapter jobInstance1;

  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchJobInstanceAdapter jobInstance2;

  private DefaultBatchWorkManager batchWorkManager;

  private SimpleUnitTestSupportSchedulerService schedulerService;
  /**
   * Filled by the ioScheduler spy in creation order; read by the size and stop assertions.
   */
  private final List<Scheduler> managerSchedulers = new ArrayList<>();

  private void setup() throws Exception {
    // The guard makes setup run once per test, because allWorkManagersStopped calls it and then
    // workManagersPerJob calls it again.
    if (batchWorkManager != null) {
      return;
    }

    when(muleContext.isStarted()).thenReturn(true);

    when(jobInstance1.getOwnerJobName()).thenReturn(JOB_NAME_1);
    when(jobInstance2.getOwnerJobName()).thenReturn(JOB_NAME_2);

    // A single job is enough for start to obtain a scheduler; noThreadsStartedIfNoJobsDefined
    // covers the empty list.
    when(batchEngine.getBatchJobs()).thenReturn(java.util.Collections.singletonList(mock(BatchJob.class)));

    // Routes by owner job name: instance 1 maps to job1 and instance 2 to job2. Any other name
    // throws, so a misrouted lookup fails loudly.
    when(batchEngine.getJobFor(any(BatchJobInstanceAdapter.class))).thenAnswer(invocation -> {
      BatchJobInstanceAdapter jobInstance = (BatchJobInstanceAdapter) invocation.getArguments()[0];

      if (JOB_NAME_1.equals(jobInstance.getOwnerJobName())) {
        return job1;
      } else if (JOB_NAME_2.equals(jobInstance.getOwnerJobName())) {
        return job2;
      } else {
        throw new IllegalArgumentException("Bad test logic");
      }
    });

    schedulerService = (SimpleUnitTestSupportSchedulerService) muleContext.getSchedulerService();

    // Wrap management ThreadPool in a Spy as a mechanism to register how many schedulers are created.
    doAnswer(invocation -> {
      // Calls the real ioScheduler, wraps the result in a spy so its stop can be verified later,
      // and records it.
      Scheduler scheduler = spy((Scheduler) invocation.callRealMethod());
      managerSchedulers.add(scheduler);
      return scheduler;
    }).when(schedulerService).ioScheduler(any());

    // The lifecycle runs as initialise with the mocked context, then engine injection, then start;
    // every stub above is already in place by then.
    batchWorkManager = new DefaultBatchWorkManager();
    initialiseIfNeeded(batchWorkManager, true, muleContext);
    batchWorkManager.setBatchEngine(batchEngine);
    batchWorkManager.start();
  }

  @After
  public void tearDown() throws MuleException {
    SchedulerService service = muleContext.getSchedulerService();
    // Stopping the scheduler service after each test keeps its threads from leaking into the next
    // one.
    stopIfNeeded(service);
  }

  @Test
  public void workManagersPerJob() throws Exception {
    setup();

    // After start, exactly one scheduler has come through ioScheduler.
    assertThat("management scheduler not registered", managerSchedulers, hasSize(1));

    // Each instance is made executable before work is scheduled for it. Two pieces of work per
    // instance check that repeated calls keep routing to the same job.
    batchWorkManager.executable(jobInstance1);
    BatchRecordWork work1a = mock(BatchRecordWork.class);
    batchWorkManager.scheduleRecordWork(createContext(jobInstance1), work1a);
    BatchRecordWork work1b = mock(BatchRecordWork.class);
    batchWorkManager.scheduleRecordWork(createContext(jobInstance1), work1b);

    batchWorkManager.executable(jobInstance2);
    BatchRecordWork work2a = mock(BatchRecordWork.class);
    batchWorkManager.scheduleRecordWork(createContext(jobInstance2), work2a);
    BatchRecordWork work2b = mock(BatchRecordWork.class);
    batchWorkManager.scheduleRecordWork(createContext(jobInstance2), work2b);

    // Each work object must reach submitWork on the job that owns its instance, as resolved by the
    // getJobFor stub.
    verify(job1).submitWork(any(), eq(work1a), any());
    verify(job1).submitWork(any(), eq(work1b), any());

    verify(job2).submitWork(any(), eq(work2a), any());
    verify(job2).submitWork(any(), eq(work2b), any());
  }

  @Test
  public void allWorkManagersStopped() throws Exception {
    setup();
    // Reuses the routing test to exercise the manager; the guard in setup makes its second call
    // return at once.
    workManagersPerJob();

    batchWorkManager.stop();

    // Every recorded scheduler, not only the first, has to have been stopped.
    for (Scheduler scheduler : managerSchedulers) {
      verify(scheduler).stop();
    }
  }

  @Test
  public void noThreadsStartedIfNoJobsDefined() throws Exception {
    // Skips setup entirely and builds its own manager with an empty job list.
    when(batchEngine.getBatchJobs()).thenReturn(emptyList());

    batchWorkManager = new DefaultBatchWorkManager();
    initialiseIfNeeded(batchWorkManager, true, muleContext);
    batchWorkManager.setBatchEngine(batchEngine);
    batchWorkManager.start();

    // With no jobs, start must not request any custom scheduler from the service.
    verify(muleContext.getSchedulerService(), never()).customScheduler(any());
  }

  /**
   * A mocked context whose only stub returns the given instance, which ties each work to its job
   * through the routing stub.
   */
  private BatchTransactionContext createContext(BatchJobInstanceAdapter jobInstance) {
    BatchTransactionContext ctx = mock(BatchTransactionContext.class);
    when(ctx.getJobInstance()).thenReturn(jobInstance);
    return ctx;
  }
}
