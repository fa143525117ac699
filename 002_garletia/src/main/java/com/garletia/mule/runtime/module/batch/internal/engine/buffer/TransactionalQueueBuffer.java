package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static java.lang.String.format;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.buffer.BatchContextTransactionManager;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.exception.MuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of a {@link RecordBuffer} which saves the
 * records in batch queues which are protected by a transaction.
 * Multiple concurrent runs per module may use the same buffer
 * at the same time.
 * <p>
 * Implementing classes have to provide the {@link BatchQueueDelegate}
 * to use in the {@link #getDelegate(BatchJobInstanceAdapter)} method.
 *
 */
public abstract class TransactionalQueueBuffer extends AbstractRecordBuffer implements BatchContextTransactionManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(TransactionalQueueBuffer.class);

  private final BatchEngine batchEngine;
  protected final BatchQueueManager batchQueueManager;

  /**
   * Buffered records keyed by job instance and transaction context; each cell holds one partially
   * filled block until it reaches the context's block size.
   */
  private final Table<BatchJobInstanceAdapter, BatchTransactionContext, List<Record>> buffer =
      HashBasedTable.create();

  protected TransactionalQueueBuffer(String name, BatchEngine batchEngine) {
    super(name);
    this.batchEngine = batchEngine;
    this.batchQueueManager = batchEngine.getBatchQueueManager();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record) {
    // The list is captured under the lock but flushed outside it, so a full block's dispatch never
    // blocks other threads adding records.
    List<Record> records = null;
    synchronized (buffer) {
      records = buffer.get(jobInstance, ctx);
      if (records == null) {
        // Pre-sized to the job's block size, so filling a block normally avoids regrowth.
        records = new ArrayList<>(batchEngine.getBlockSize(jobInstance));
        buffer.put(jobInstance, ctx, records);
      }

      records.add(record);

      // A block is dispatched only when its size exactly equals the context's block size; smaller
      // blocks stay buffered until flush.
      if (ctx.getBlockSize() != records.size()) {
        return records.size();
      }

      // The full block is taken out of the table before unlocking, so a second thread adding to
      // the same context starts a new list instead of touching the one being dispatched.
      buffer.remove(jobInstance, ctx);
    }

    doFlush(jobInstance, ctx, records);
    // Returns the size of the block just dispatched, which equals the context's block size.
    return records.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void flush(BatchJobInstanceAdapter jobInstance) {
    synchronized (buffer) {
      doFlush(jobInstance);
    }
  }

  private void doFlush(BatchJobInstanceAdapter jobInstance) {
    // This row is a live view of the table, so clearing it in the finally block removes the cells
    // from the buffer itself.
    final Map<BatchTransactionContext, List<Record>> contexts = buffer.row(jobInstance);
    try {
      for (Map.Entry<BatchTransactionContext, List<Record>> entry : contexts.entrySet()) {
        BatchTransactionContext ctx = entry.getKey();
        doFlush(jobInstance, ctx, entry.getValue());
      }
    } finally {
      // Runs even when a dispatch throws, so the remaining buffered records of this instance are
      // dropped rather than flushed again.
      contexts.clear();
    }
  }

  /**
   * Actually flushes the given buffered records by dispatching them
   * through the {@link BatchQueueDelegate} of the {@code jobInstance}.
   */
  protected void doFlush(BatchJobInstanceAdapter jobInstance,
                         BatchTransactionContext ctx,
                         List<Record> records) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(format("Will flush %d records from instance %s of job %s",
                          records.size(), jobInstance.getId(), jobInstance.getOwnerJobName()));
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
   * Small helper function to clear any pending buffered records
   * associated to the given {@code jobInstance}
   */
  protected void doForget(BatchJobInstanceAdapter jobInstance) {
    // The row is copied first because removing cells while iterating the live row view would
    // modify the map being iterated.
    final Map<BatchTransactionContext, List<Record>> contexts = new HashMap<>(buffer.row(jobInstance));
    for (Map.Entry<BatchTransactionContext, List<Record>> entry : contexts.entrySet()) {
      buffer.remove(jobInstance, entry.getKey());
    }
  }

  @Override
  public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
    synchronized (buffer) {
      // Flush then forget: doFlush already clears the row, and doForget makes sure no cell is left
      // behind.
      doFlush(jobInstance);
      doForget(jobInstance);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long size(BatchJobInstanceAdapter jobInstance) {
    // Counts only records still in the buffer; records already dispatched to the queue are not
    // included.
    int size = 0;
    Collection<List<Record>> records;

    synchronized (buffer) {
      records = buffer.row(jobInstance).values();
      for (List<Record> chunk : records) {
        size += chunk.size();
      }
    }

    return size;
  }

  /**
   * Returns a {@link BatchQueueDelegate} that will interact with
   * the underlying queue infrastructure.
   *
   * @param jobInstance the instance for which the delegate will work
   * @return a {@link BatchQueueDelegate}
   */
  protected abstract BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance);

  /**
   * Calls {@link BatchUtils#commit(BatchTransactionContext)}
   */
  @Override
  public void commit(BatchTransactionContext ctx) {
    BatchUtils.commit(ctx);
  }

  /**
   * Marks the records as failed, routes them and calls {@link BatchUtils#rollback(BatchTransactionContext)}
   */
  @Override
  public void rollback(BatchTransactionContext ctx, BatchJobInstanceAdapter jobInstance, List<Record> records, MuleException e) {
    LOGGER.error(format("Could not queue %d records for instance '%s' of job '%s' on buffer '%s'."
        + " Records will be marked as failed. Processing block id is '%s'",
                        records.size(),
                        jobInstance.getId(),
                        jobInstance.getOwnerJobName(),
                        getName(),
                        ctx.getId()),
                 e);

    for (Record record : records) {
      // Each record is marked failed before routing, so the statistics and routing step sees it as
      // failed.
      record.markAsFailedInStep(null, e);
    }

    // A failure while routing is only logged so that the transaction rollback below still runs.
    try {
      batchEngine.updateStatisticsAndRoute(ctx, records);
    } catch (Exception e2) {
      LOGGER.error(format("Could not queue %d records for instance '%s' of job '%s' on buffer '%s'."
          + " To avoid record loss, they will be queued back. Processing block id is '%s'",
                          records.size(),
                          jobInstance.getId(),
                          jobInstance.getOwnerJobName(),
                          getName(),
                          ctx.getId()),
                   e2);

    }
    // Runs whether or not routing succeeded.
    BatchUtils.rollback(ctx);
  }
}
