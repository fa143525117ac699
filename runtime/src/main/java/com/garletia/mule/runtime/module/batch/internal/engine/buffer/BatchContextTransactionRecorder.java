package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.runtime.api.exception.MuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic to handle collect records while inside a transaction.
 * <p>
 * {@link #tryFlush(BatchTransactionContext, List)} collects the records of a transaction and tells the batch engine
 * to route them to the following steps once the transaction's block size is reached.
 * <p>
 * {@link #flushAndForget(BatchJobInstanceAdapter)} flushes all the records collected for a job instance and forgets them.
 * <p>
 * The records are recorded per batch context transaction.
 */
public class BatchContextTransactionRecorder {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchContextTransactionRecorder.class);

  private final BatchEngine batchEngine;

  private final TransactionContextRecordsInfo transactionContextRecordsInfo = new TransactionContextRecordsInfo();

  public BatchContextTransactionRecorder(BatchEngine batchEngine) {
    this.batchEngine = batchEngine;
  }

  /**
   * Add the records in this transaction to the current transaction and try and flush it:
   * if the blockSize is reached for the transaction, the records are routed to the next step and are removed.
   * <p>
   * If size of transaction was not reached after adding the records they are only kept.
   *
   * @param ctx     to await for tx commit.
   * @param records to flush to next step.
   */
  public synchronized void tryFlush(BatchTransactionContext ctx, List<Record> records) throws MuleException {
    // Synchronized so adding, checking the threshold and removing for one context cannot
    // interleave with another thread.
    LOGGER.debug("Attempting to flush {} records for job instance '{}'", records.size(), ctx.getJobInstance().getId());
    // The live staged list is returned, so the check below counts earlier calls' records too. With
    // a block size of 0, every call routes, even one adding no records.
    List<Record> ctxRecords = transactionContextRecordsInfo.addRecords(ctx, records);
    // Records accumulate per transaction context until the context's block size is reached, e.g.
    // block size 100 with 60 staged and 50 added routes all 110 at once.
    if (ctxRecords.size() >= ctx.getBlockSize()) {
      LOGGER.debug("Flushing {} records for job instance '{}'", ctxRecords.size(), ctx.getJobInstance().getId());
      // Removal follows routing, so if routing throws, the records stay staged for a later flush.
      batchEngine.updateStatisticsAndRoute(ctx, ctxRecords);
      // Clear records from transaction that were routed
      transactionContextRecordsInfo.remove(ctx);
    }
  }

  /**
   * Never null; an instance with nothing staged reports 0.
   */
  public synchronized Integer size(BatchJobInstanceAdapter jobInstance) {
    return transactionContextRecordsInfo.size(jobInstance);
  }

  /**
   * Flush all the staged records.
   */
  public synchronized void flushAndForget(BatchJobInstanceAdapter jobInstance) throws MuleException {
    LOGGER.debug("Flushing all records for job instance '{}'", jobInstance.getId());
    // The entries are a collected snapshot, so removing from the underlying map inside the loop
    // does not disturb iteration.
    for (Map.Entry<BatchTransactionContext, List<Record>> entry : transactionContextRecordsInfo.getTransactionContextInfo(jobInstance)) {
      // A copy is routed so the staged list can be dropped afterwards.
      batchEngine.updateStatisticsAndRoute(entry.getKey(), List.copyOf(entry.getValue()));
      // Removing by job instance drops every context of that instance, so later iterations still
      // route from the snapshot taken beforehand.
      transactionContextRecordsInfo.remove(jobInstance);
    }
    // Also drops the running total of an instance whose loop found no contexts.
    transactionContextRecordsInfo.remove(jobInstance);
  }

  /**
   * Tracks per TxContext and per JobInstance the number of records.
   */
  private static class TransactionContextRecordsInfo {

    /**
     * Keys are transaction contexts, each mapping to its staged records in arrival order.
     */
    private final Map<BatchTransactionContext, List<Record>> recordsPerTransactionContext = new HashMap<>();
    /**
     * Running total of staged records per job instance, kept in step with the per-context lists.
     */
    private final Map<BatchJobInstanceAdapter, Integer> sizePerJobInstance = new HashMap<>();

    public List<Record> addRecords(BatchTransactionContext ctx, List<Record> records) {
      List<Record> cxtRecords = recordsPerTransactionContext.computeIfAbsent(ctx, key -> new ArrayList<>());
      cxtRecords.addAll(records);
      // Seeded with 0 so the unboxing get below cannot meet a missing value.
      sizePerJobInstance.putIfAbsent(ctx.getJobInstance(), 0);
      // Counts only the records just added, not the whole context list.
      sizePerJobInstance.put(ctx.getJobInstance(), sizePerJobInstance.get(ctx.getJobInstance()) + records.size());
      return cxtRecords;
    }

    public void remove(BatchJobInstanceAdapter jobInstance) {
      // Removing from the key set drops the staged lists with their keys.
      recordsPerTransactionContext.keySet().removeIf(key -> key.getJobInstance().equals(jobInstance));
      // The total goes with the lists, keeping it in step with them.
      sizePerJobInstance.remove(jobInstance);
    }

    public void remove(BatchTransactionContext ctx) {
      List<Record> ctxRecords = recordsPerTransactionContext.remove(ctx);
      if (ctxRecords != null) {
        // Skipped when the context was never staged, which keeps the job total from being
        // decremented twice.
        sizePerJobInstance.put(ctx.getJobInstance(), sizePerJobInstance.get(ctx.getJobInstance()) - ctxRecords.size());
      }
    }

    public int size(BatchJobInstanceAdapter jobInstance) {
      // A job instance with nothing staged reports 0 rather than null.
      return sizePerJobInstance.getOrDefault(jobInstance, 0);
    }

    /**
     * A new set, so the caller may change the map while iterating; the values are the staged lists
     * themselves, not copies.
     */
    public Set<Map.Entry<BatchTransactionContext, List<Record>>> getTransactionContextInfo(BatchJobInstanceAdapter jobInstance) {
      return recordsPerTransactionContext.entrySet()
          .stream()
          .filter(entry -> entry.getKey().getJobInstance().equals(jobInstance))
          .collect(Collectors.toSet());
    }
  }
}
