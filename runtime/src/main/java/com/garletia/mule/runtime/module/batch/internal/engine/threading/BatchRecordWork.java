package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import static com.garletia.mule.runtime.module.batch.util.BatchUtils.completeWorkOnBlock;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one block of records of a job instance through their steps.
 */
public class BatchRecordWork implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchRecordWork.class);

  private final BatchEngine batchEngine;
  private final BatchJobAdapter job;
  private final BatchTransactionContext ctx;
  private final BatchProcessingListener listener;
  private final List<Record> block;

  public BatchRecordWork(BatchEngine batchEngine, BatchJobAdapter job, BatchTransactionContext ctx,
                         BatchProcessingListener listener, List<Record> block) {
    this.batchEngine = batchEngine;
    this.job = job;
    this.ctx = ctx;
    this.listener = listener;
    this.block = block;
  }

  /**
   * Each record goes through its current step; records a step keeps (in its aggregator) are routed later by the
   * step. The others update the statistics and move on to their next step together. Any failure, errors included,
   * rolls the block back so its records are queued again.
   */
  @Override
  public void run() {
    try {
      // the block is acknowledged record by record; it is complete when all of its records are
      ctx.setBlockSize(block.size());
      List<Record> processed = new ArrayList<>(block.size());
      // Each step is kept once, in the order it was first seen, so it is checked for completion
      // only once per block.
      Set<BatchStepAdapter> steps = new LinkedHashSet<>();
      for (Record record : block) {
        BatchStepAdapter step = job.getStepById(record.getCurrentStepId());
        steps.add(step);
        Record result = step.onRecord(record, ctx);
        // A null result means the step kept the record, so the record is not routed here.
        if (result != null) {
          processed.add(result);
        }
      }

      // Routing is skipped when every record stayed in an aggregator.
      if (!processed.isEmpty()) {
        batchEngine.updateStatisticsAndRoute(ctx, processed);
      }

      // Completion is checked only after this block's records have been routed.
      finishCompletedSteps(steps);
      // false marks the block as succeeded; the catch passes true so that the block is rolled
      // back.
      completeWorkOnBlock(block, false, listener, ctx);
    } catch (Throwable t) {
      LOGGER.error(String.format("Exception processing block '%s' of instance '%s' of job '%s'. The block will be rolled back",
                                 ctx.getId(), ctx.getJobInstance().getId(), job.getName()),
                   t);
      completeWorkOnBlock(block, true, listener, ctx);
    }
  }

  /**
   * Each step whose records have all arrived hands on what its aggregator still holds. The counts are read from the
   * stored instance under its lock, so a block whose records all stayed in an aggregator still sees what concurrent
   * blocks have routed.
   */
  private void finishCompletedSteps(Set<BatchStepAdapter> steps) {
    BatchJobInstanceAdapter jobInstance = ctx.getJobInstance();
    Lock lock = batchEngine.getLock(jobInstance);
    lock.lock();
    try {
      for (BatchStepAdapter step : steps) {
        // The instance is reloaded from the store for each step while the lock is held.
        BatchJobInstanceAdapter current =
            batchEngine.getJobInstanceStore().getJobInstance(jobInstance.getOwnerJobName(), jobInstance.getId());
        // An instance that is no longer in the store is skipped.
        if (current != null) {
          step.finishIfCompleted(current, ctx);
        }
      }
    } finally {
      lock.unlock();
    }
  }
}
