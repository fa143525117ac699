/*
 * Runs the batch record dispatcher against mocked engine parts. It checks that a job instance
 * already marked successful, with no pending block and all records processed, is finished rather
 * than dispatched. The engine's instance store is stubbed to list that single instance as
 * executing. Management work scheduled through the mocked work manager is carried out on a
 * single-thread pool. The dispatcher itself runs on an IO scheduler, and the test polls until
 * finishExecution is seen.
 */
package com.garletia.mule.runtime.module.batch.engine;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
import static org.junit.Assert.fail;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.junit.MockitoJUnit.rule;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.stopIfNeeded;
import static org.mule.tck.util.MuleContextUtils.mockContextWithServices;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchRecordDispatcherDelegate;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchJobInstanceTerminatorWork;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchWorkManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoRule;
import org.mockito.stubbing.Answer;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.MuleContext;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.size.SmallTest;

@SmallTest
public class BatchRecordDispatcherDelegateTestCase extends AbstractMuleTestCase {

  private static final long RECORDS = 1;
  private ExecutorService pool;
  @Rule
  public MockitoRule mockitorule = rule();

  /**
   * Deep stubs let getJobInstanceStore().getExecutingInstances() be stubbed as one chain.
   */
  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchEngine batchEngine;

  @Mock
  private BatchWorkManager workManager;

  private final MuleContext muleContext = mockContextWithServices();

  @Mock
  private BatchJobInstanceAdapter jobInstance;

  @Mock
  private BatchJobResult result;

  // Deep stubs so the scheduling strategy returned by the job can be stubbed in a chain
  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchJobAdapter batchJob;

  private Scheduler scheduler;
  private BatchRecordDispatcherDelegate dispatcher;

  @Before
  public void before() throws Exception {
    // One worker thread, so terminator work runs one task at a time and away from the dispatcher's
    // thread.
    pool = Executors.newFixedThreadPool(1);
    when(batchEngine.getJobFor(jobInstance)).thenReturn(batchJob);
    final ArrayList<BatchJobInstance> jobInstances = new ArrayList<>();
    jobInstances.add(jobInstance);
    when(batchEngine.getJobInstanceStore().getExecutingInstances()).thenReturn(jobInstances);
    when(jobInstance.getResult()).thenReturn(result);
    // Any scheduled terminator work is replaced by a fresh BatchJobInstanceTerminatorWork for the
    // same engine and instance. It runs on the pool instead of inside the mocked work manager.
    doAnswer((Answer<Void>) invocation -> {
      pool.execute(new BatchJobInstanceTerminatorWork(batchEngine, jobInstance));
      return null;
    }).when(workManager).scheduleManagementWork(isA(BatchJobInstanceTerminatorWork.class));

    scheduler = muleContext.getSchedulerService().ioScheduler();
    // The dispatcher is built last, after every stub in this method is in place.
    dispatcher = new BatchRecordDispatcherDelegate(batchEngine, workManager);
  }

  @After
  public void after() throws MuleException {
    // Stops the scheduler, the pool and the scheduler service so no thread outlives the test.
    scheduler.stop();
    pool.shutdown();
    SchedulerService service = muleContext.getSchedulerService();
    stopIfNeeded(service);
  }

  @Test
  public void finishedJobInstanceIsNotDispatched() throws Exception {
    when(jobInstance.getStatus()).thenReturn(SUCCESSFUL);
    // No block of records is available, so there is nothing left to dispatch.
    when(batchEngine.getBlockFrom(any(BatchTransactionContext.class))).thenReturn(null);
    // One total and one processed record: the instance reports all its records done.
    when(result.getTotalRecords()).thenReturn(1L);
    when(result.getProcessedRecords()).thenReturn(1L);
    // The scheduling strategy always picks the same single instance, whatever list it is given.
    when(batchJob.getBatchJobInstanceSchedulingStrategy().next(anyList()))
        .thenReturn(jobInstance);
    scheduler.submit(dispatcher);
    // Polls every 100 ms for up to 5 s, because the dispatcher runs asynchronously. It keeps
    // retrying while the verify fails, until finishExecution(jobInstance, true) has happened
    // exactly once.
    new PollingProber(5000, 100l).check(new JUnitLambdaProbe(() -> {
      try {
        verify(batchEngine, times(1)).finishExecution(jobInstance, true);
      } catch (MuleException e) {
        fail(e.getMessage());
      }
      return true;
    }));
  }
}
