/*
 * Each call to run makes one dispatch pass: it collects the executing batch job instances and
 * groups them by job, and each job's scheduling strategy picks one instance. A block of records is
 * read from that instance inside a new transaction context and handed to the work manager as
 * record work. When a pass dispatches nothing, it blocks on a latch until the inner listener
 * reports stepping-queue activity or an instance state change, or until stop is called. The
 * stopping flag ends passes early and keeps new work from being scheduled.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.BaseBatchProcessingListener;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchJobInstanceTerminatorWork;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchRecordWork;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchWorkManager;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.util.concurrent.Latch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchRecordDispatcherDelegate implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchRecordDispatcherDelegate.class);

  private final BatchEngine batchEngine;
  private final BatchWorkManager workManager;
  /**
   * Handed out through getListener; its callbacks only release the latch, waking a dispatcher that
   * found no work.
   */
  private final BatchProcessingListener listener = new Listener();
  private final AtomicBoolean stopping = new AtomicBoolean(false);


  /**
   * Volatile because stop and the listener release it from other threads while run waits on it.
   * await replaces it after each wake-up so that the next idle pass blocks again.
   */
  private volatile Latch latch = new Latch();

  public BatchRecordDispatcherDelegate(BatchEngine batchEngine, BatchWorkManager workManager) {
    this.batchEngine = batchEngine;
    this.workManager = workManager;
  }


  @Override
  public void run() {
    if (stopping.get()) {
      return;
    }

    Map<BatchJobAdapter, List<BatchJobInstance>> executableInstances = null;

    try {
      executableInstances = getExecutableJobInstances();
    } catch (MuleException e) {
      handleCouldNotGetInstance(e);
    }

    boolean dispatchedRecords = false;

    if (executableInstances != null) {
      dispatchedRecords = dispatch(executableInstances);
    }

    if (stopping.get()) {
      return;
    }

    // Waits only when nothing was dispatched. An interrupted thread skips the wait, and a wait cut
    // short by interruption releases the latch.
    if (!dispatchedRecords && !Thread.currentThread().isInterrupted()) {
      if (!await()) {
        //wait on the latch was interrupted, release it
        releaseLatch();
      }
    }
  }

  private boolean areAllRecordsProcessed(BatchJobInstance jobInstance) {
    return jobInstance.getResult().getProcessedRecords() >= jobInstance.getResult().getTotalRecords();
  }

  private boolean dispatch(Map<BatchJobAdapter, List<BatchJobInstance>> executableInstances) {
    boolean recordsDispatched = false;
    for (Map.Entry<BatchJobAdapter, List<BatchJobInstance>> entry : executableInstances.entrySet()) {
      BatchJobAdapter batchJob = entry.getKey();
      BatchJobInstance jobInstance = null;

      try {
        // The strategy picks one instance from this job's executing instances, so each pass
        // dispatches at most one block per job. A failing strategy is logged and the job is
        // skipped for this pass.
        jobInstance = batchJob.getBatchJobInstanceSchedulingStrategy().next(entry.getValue());
      } catch (Exception e) {
        handleCouldNotGetInstance(e);
      }
      if (jobInstance != null) {
        try {
          recordsDispatched = dispatch(batchJob, (BatchJobInstanceAdapter) jobInstance);
          // An empty block whose processed count has reached the total, e.g. 100 processed of 100,
          // means the instance is done, so terminator work is scheduled as management work.
          if (!recordsDispatched && areAllRecordsProcessed(jobInstance)) {
            //means that there were no more records to dispatch, so now could go to complete
            BatchJobInstanceTerminatorWork work = new BatchJobInstanceTerminatorWork(batchEngine,
                                                                                     (BatchJobInstanceAdapter) jobInstance);
            workManager.scheduleManagementWork(work);
          }
        } catch (RejectedExecutionException e) {
          LOGGER.error(String.format("Could not dispatch instance '%s' of batch job '%s'.", jobInstance.getId(),
                                     jobInstance.getOwnerJobName()),
                       e);
          // Drops the rejected instance from the list built for this pass.
          entry.getValue().remove(jobInstance);
        }
      }
    }
    return recordsDispatched;
  }

  private boolean dispatch(BatchJobAdapter job, BatchJobInstanceAdapter jobInstance) {

    // Instances in EXECUTING status are reported to the work manager as executable before any
    // block is read.
    if (BatchJobInstanceStatus.EXECUTING.equals(jobInstance.getStatus())) {
      workManager.executable(jobInstance);
    }

    BatchTransactionContext ctx = batchEngine.createTransactionContext(jobInstance);
    List<Record> block = null;

    try {
      ctx.beginTransaction();
      block = batchEngine.getBlockFrom(ctx);
      // With no records, the transaction is committed empty, and false tells the caller that
      // nothing was dispatched for this instance.
      if (block == null || block.isEmpty()) {
        ctx.commit();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Found no records for instance '%s' of batch job '%s'", jobInstance.getId(),
                                     jobInstance.getOwnerJobName()));
        }
        return false;
      }

      BatchRecordWork work = new BatchRecordWork(batchEngine, job, ctx, listener, block);
      //don't schedule new work once the dispatcher is stopping
      if (stopping.get()) {
        return false;
      }
      workManager.scheduleRecordWork(ctx, work);
      return true;

    } catch (Exception e) {
      LOGGER.error(String.format("Could not dispatch block '%s' for instance '%s' of batch job '%s'. Records "
          + "will be queued back ", ctx.getId(), jobInstance.getId(), jobInstance.getOwnerJobName()), e);
      // Only a block that was already read needs completing; as the log above says, its records
      // are queued back, using the listener and this transaction context.
      if (block != null) {
        BatchUtils.completeWorkOnBlock(block, true, listener, ctx);
      }
      return false;
    }
  }

  /**
   * Sets the flag before releasing the latch, so a woken or later run sees stopping and returns
   * instead of starting another pass.
   */
  public void stop() {
    stopping.set(true);
    latch.release();
  }

  /**
   * Returns null rather than an empty map when nothing is executing. Instances are grouped by
   * their job, e.g. A1 and A2 of job A and B1 of job B give {A: [A1, A2], B: [B1]}.
   */
  private Map<BatchJobAdapter, List<BatchJobInstance>> getExecutableJobInstances() throws MuleException {
    List<BatchJobInstance> elegibleInstances = batchEngine.getJobInstanceStore().getExecutingInstances();
    if (elegibleInstances == null || elegibleInstances.isEmpty()) {
      return null;
    }

    Map<BatchJobAdapter, List<BatchJobInstance>> result = new HashMap<>(elegibleInstances.size());

    for (BatchJobInstance jobInstance : elegibleInstances) {
      BatchJobAdapter batchJob = batchEngine.getJobFor(jobInstance);

      List<BatchJobInstance> executables = result.get(batchJob);

      if (executables == null) {
        executables = new ArrayList<>();
        result.put(batchJob, executables);
      }

      executables.add(jobInstance);
    }

    return result;
  }

  private void releaseLatch() {
    latch.release();
  }

  /**
   * Returns false only when interrupted while waiting; the replacement latch is created only after
   * a successful wait.
   */
  private boolean await() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("BatchDispatcher thread could not find work. Suspending until stepping queue shows activity");
    }
    try {
      latch.await();
      latch = new Latch();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("BatchDispatcher thread received signal from stepping queue. Waking up");
      }
      return true;
    } catch (InterruptedException e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Batch Dispatcher Thread was interrupted while waiting for stepping queue events. Stopping the " + "thread now");
      }
      return false;
    }
  }

  public BatchProcessingListener getListener() {
    return listener;
  }

  private void handleCouldNotGetInstance(Exception e) {
    LOGGER.error("Exception found while trying to get an executing batch instance", e);
  }

  private class Listener extends BaseBatchProcessingListener {

    @Override
    public void onSteppingQueueDispatch(BatchJobInstanceAdapter jobInstance, Collection<Record> records) {
      releaseLatch();
    }

    @Override
    public void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance) {
      releaseLatch();
    }
  }
}
