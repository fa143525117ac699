/*
 * Counts in-flight record work per job instance and runs management tasks on an IO scheduler. A
 * job instance must be registered through executable before scheduleRecordWork accepts work for
 * it. Each submission hands the job's submitWork callbacks that increment and decrement that
 * instance's counter. awaitStop unregisters the instance and blocks until its counter reaches
 * zero. The management scheduler is created in start only when the engine has jobs, and stop shuts
 * it down and clears it.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.MuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBatchWorkManager implements BatchWorkManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBatchWorkManager.class);

  /**
   * An entry lives from executable until awaitStop removes it.
   */
  private final ConcurrentMap<BatchJobInstance, WorkTracker> workTrackers = new ConcurrentHashMap<>();

  private Scheduler managementScheduler;
  private BatchEngine batchEngine;

  @Inject
  private MuleContext muleContext;

  @Override
  public void start() throws MuleException {
    // Built at most once; repeated start calls keep the existing scheduler.
    if (!batchEngine.getBatchJobs().isEmpty() && managementScheduler == null) {
      managementScheduler = muleContext
          .getSchedulerService()
          .ioScheduler(muleContext.getSchedulerBaseConfig().withName("batch-management-work-manager"));
    }
  }

  @Override
  public void stop() {
    if (managementScheduler != null) {
      managementScheduler.stop();
      managementScheduler = null;
    }
  }


  @Override
  public void executable(BatchJobInstance jobInstance) {
    // computeIfAbsent keeps an existing tracker, so registering an instance twice does not reset
    // its count.
    workTrackers.computeIfAbsent(jobInstance, k -> new WorkTracker());
  }

  @Override
  public void scheduleManagementWork(Runnable work) {
    try {
      // When the pool rejects the task, it runs synchronously and blocks the caller until it
      // finishes.
      managementScheduler.submit(work);
    } catch (RejectedExecutionException e) {
      LOGGER.warn("Management pool exhausted. Running in current thread.");
      work.run();
    }
  }

  @Override
  public void scheduleRecordWork(BatchTransactionContext ctx, Runnable work) throws RejectedExecutionException {
    // While the context is not started, the transaction is rolled back and the work dropped
    // without an exception.
    if (!isMuleStarted(ctx)) {
      return;
    }

    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
    WorkTracker workTracker;
    // The lookup runs under the same monitor as the removal in awaitStop.
    synchronized (workTrackers) {
      workTracker = workTrackers.get(jobInstance);
      if (workTracker == null) {
        throw new IllegalStateException(String.format("job instance '%s' is not registered as executable", jobInstance.getId()));
      }
    }

    // The first callback bumps the instance's count and the last lowers it, which is what
    // awaitStop waits on.
    batchEngine.getJobFor(jobInstance).submitWork(() -> workTracker.workScheduled(),
                                                  work,
                                                  () -> workTracker.workFinished());
  }

  @Override
  public void awaitStop(BatchJobInstanceAdapter jobInstance) {

    WorkTracker tracker;
    synchronized (workTrackers) {
      // After removal, new scheduleRecordWork calls for this instance throw IllegalStateException,
      // while work already counted is still awaited.
      tracker = workTrackers.remove(jobInstance);
    }
    if (tracker != null) {
      tracker.awaitWorkFinished();
    }
  }

  private boolean isMuleStarted(BatchTransactionContext ctx) {
    if (!muleContext.isStarted()) {
      LOGGER.warn(String.format("Mule context is stopped or stopping. Can't schedule task '%s' for instance '%s' of job '%s'",
                                ctx.getId(), ctx.getJobInstance().getId(), ctx.getJob().getName()));
      BatchUtils.rollback(ctx);
      return false;
    }
    return true;
  }

  @Inject
  @Named("batch.engine")
  public void setBatchEngine(BatchEngine batchEngine) {
    this.batchEngine = batchEngine;
  }

  private class WorkTracker {

    private final Lock lock = new ReentrantLock();
    private final Condition noWorkPending = lock.newCondition();

    private int workCount = 0;

    public int workScheduled() {
      lock.lock();
      try {
        return ++workCount;
      } finally {
        lock.unlock();
      }
    }

    public int workFinished() {
      lock.lock();
      try {
        int updated = --workCount;
        // Using <= 0 rather than == 0 still wakes waiters if the count drops below zero.
        if (updated <= 0) {
          noWorkPending.signalAll();
        }

        return updated;
      } finally {
        lock.unlock();
      }
    }

    public void awaitWorkFinished() {
      lock.lock();
      try {
        // Rechecks the count after every wakeup, so this returns only once all work finishes.
        while (workCount > 0) {
          noWorkPending.await();
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag before wrapping, so callers up the stack can still see the
        // interruption.
        Thread.currentThread().interrupt();
        throw new MuleRuntimeException(e);
      } finally {
        lock.unlock();
      }
    }
  }
}
