/*
 * Buffers records in memory per job instance and, within that, per transaction context, and hands
 * a context's list to the job instance's queue delegate once it reaches the context's block size
 * or when a flush is requested. Every public method locks the shared nested map. add releases the
 * lock before dispatching a full block, while flush and flushAndForget dispatch while holding it.
 * The delegate calls back into commit or rollback here. rollback marks the records as failed,
 * routes them through the engine's statistics and commits, rolling the context back if routing
 * fails. Subclasses choose the delegate for each job instance.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static java.lang.String.format;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.exception.MuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of a record buffer which delegates on a {@link BatchQueueDelegate}. Once the records buffered for a
 * transaction context reach that context's block size, they are dispatched and the transaction is committed.
 * <p>
 * If the transaction fails, this class will mark all records as failed, update the statistics and route the block to the next
 * step.
 *
 */
public abstract class TransactionalQueueBuffer extends AbstractRecordBuffer implements BatchContextTransactionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(TransactionalQueueBuffer.class);

  private final BatchEngine batchEngine;
  protected final BatchQueueManager batchQueueManager;

  /**
   * When true, rollback stores only the extracted BatchError on each record; when false, it also
   * stores the raw MuleException.
   */
  private final boolean exceptionsDisabled;

  /**
   * Buffered records, kept per job instance and, within each, per transaction context.
   */
  private final Map<BatchJobInstanceAdapter, Map<BatchTransactionContext, List<Record>>> buffer = new HashMap<>();

  protected TransactionalQueueBuffer(String name, BatchEngine batchEngine, boolean exceptionsDisabled) {
    super(name);
    this.batchEngine = batchEngine;
    this.batchQueueManager = batchEngine.getBatchQueueManager();
    this.exceptionsDisabled = exceptionsDisabled;
  }

  /**
   * Returns how many records the context holds after this one is added. When that count equals
   * ctx.getBlockSize(), the list is taken out of the map and flushed. For example, with block size
   * 3 the first two calls return 1 and 2, and the third flushes a list of three records and
   * returns 3.
   */
  @Override
  public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record) {
    List<Record> records = null;
    synchronized (buffer) {
      records = buffer.computeIfAbsent(jobInstance, k -> new HashMap<>()).get(ctx);
      if (records == null) {
        // Initial capacity comes from the engine's block size for the job instance, while the
        // flush threshold below comes from the context itself.
        records = new ArrayList<>(batchEngine.getBlockSize(jobInstance));
        buffer.get(jobInstance).put(ctx, records);
      }

      records.add(record);

      // The test is equality, so a list is flushed exactly when it reaches the block size.
      // Removing it while still locked means the next add for the same context starts a fresh
      // list.
      if (ctx.getBlockSize() != records.size()) {
        return records.size();
      } else {
        buffer.get(jobInstance).remove(ctx);
      }
    }
    // The dispatch runs outside the synchronized block, so other threads can keep buffering while
    // this block is serialized and queued.
    doFlush(jobInstance, ctx, records);
    return records.size();
  }

  @Override
  public void flush(BatchJobInstanceAdapter jobInstance) {
    synchronized (buffer) {
      doFlush(jobInstance);
    }
  }

  private void doFlush(BatchJobInstanceAdapter jobInstance) {
    // getOrDefault with a new empty map makes flushing an unknown job instance a no-op.
    Map<BatchTransactionContext, List<Record>> contexts = buffer.getOrDefault(jobInstance, new HashMap<>());
    try {
      for (Map.Entry<BatchTransactionContext, List<Record>> entry : contexts.entrySet()) {
        BatchTransactionContext ctx = entry.getKey();
        doFlush(jobInstance, ctx, entry.getValue());
      }
    } finally {
      // The job instance's contexts are emptied even when a dispatch throws. The emptied map stays
      // under its key until forget removes it.
      contexts.clear();
    }
  }

  /**
   * The delegate either commits through this buffer's commit or, on a MuleException, calls this
   * buffer's rollback with the same records.
   */
  protected void doFlush(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, List<Record> records) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(format("Will flush %d records from instance %s of job %s", records.size(), jobInstance.getId(),
                          jobInstance.getOwnerJobName()));
    }

    getDelegate(jobInstance).dispatchAndCommit(ctx, jobInstance, records, this);
  }

  @Override
  public void forget(BatchJobInstanceAdapter jobInstance) {
    synchronized (buffer) {
      doForget(jobInstance);
    }
  }

  /**
   * Removes the job instance together with any records still buffered for it, without dispatching
   * them.
   */
  protected void doForget(BatchJobInstanceAdapter jobInstance) {
    buffer.remove(jobInstance);
  }

  @Override
  public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
    // Flushing and forgetting under one lock means no add can slip a record in between the two
    // steps.
    synchronized (buffer) {
      doFlush(jobInstance);
      doForget(jobInstance);
    }
  }

  @Override
  public long size(BatchJobInstanceAdapter jobInstance) {
    // Sums the list sizes over all of the job instance's contexts. The result is 0 for an unknown
    // instance.
    int size = 0;
    synchronized (buffer) {
      Map<BatchTransactionContext, List<Record>> jobBuffer = buffer.get(jobInstance);
      if (jobBuffer != null) {
        for (List<Record> records : jobBuffer.values()) {
          size = size + records.size();
        }
      }
      return size;
    }
  }

  protected abstract BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance);

  @Override
  public void commit(BatchTransactionContext context) {
    BatchUtils.commit(context);
  }

  /**
   * Called by the delegate when dispatching a block throws. Every record is marked as failed with
   * no step, first with the BatchError extracted from e and, unless exceptions are disabled, also
   * with e itself.
   */
  @Override
  public void rollback(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records, MuleException e) {
    LOGGER.error(format("Could not queue %d records for instance '%s' of job '%s' on buffer '%s'. Records will be marked as failed. Processing block id is '%s'",
                        records.size(), jobInstance.getId(), jobInstance.getOwnerJobName(), getName(), ctx.getId()),
                 e);

    for (Record record : records) {
      BatchError error = BatchUtils.extractError(e);
      record.markAsFailedInStep(null, error);
      if (!exceptionsDisabled) {
        record.markAsFailedInStep(null, e);
      }
    }

    // Once the failed records are routed the transaction is committed; a failure to route is logged
    // and the transaction is rolled back.
    try {
      batchEngine.updateStatisticsAndRoute(ctx, records);
      BatchUtils.commit(ctx);
    } catch (Exception updateException) {
      LOGGER.error(format("Could not queue %d records for instance '%s' of job '%s' on buffer '%s'. To avoid record loss, they will be queued back. Processing block id is '%s'",
                          records.size(), jobInstance.getId(), jobInstance.getOwnerJobName(), getName(), ctx.getId()),
                   updateException);
      // Rolling back after a failed routing lets the records be queued back.
      BatchUtils.rollback(ctx);
    }
  }
}
