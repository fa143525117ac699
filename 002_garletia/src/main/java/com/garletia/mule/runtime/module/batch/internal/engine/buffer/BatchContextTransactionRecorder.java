/*
 * Holds records per batch transaction context until that context reaches its block size, then
 * routes them through the batch engine in one call. Callers feed records through tryFlush. size
 * reports how many records a job instance still has pending across its contexts. flushAndForget
 * routes everything pending for a job instance and drops its tracking. Every public method is
 * synchronized on the recorder, which guards the two plain hash maps in the inner tracker.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.google.common.collect.ImmutableList;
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

public class BatchContextTransactionRecorder {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchContextTransactionRecorder.class);

  private BatchEngine batchEngine;
  private TransactionContextRecordsInfo transactionContextRecordsInfo = new TransactionContextRecordsInfo();

  public BatchContextTransactionRecorder(BatchEngine batchEngine) {
    this.batchEngine = batchEngine;
  }

  public synchronized void tryFlush(BatchTransactionContext ctx, List<Record> records) throws MuleException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Attempting to flush %s records for job instance '%s", records.size(), ctx.getJobInstance()
          .getId()));
    }
    // Returns the context's accumulated list, including records from earlier calls. Example: with
    // block size 100 and three calls of 40 records, the list grows to 40, 80 and then 120, so the
    // third call routes all 120 at once.
    List<Record> ctxRecords = transactionContextRecordsInfo.addRecords(ctx, records);
    if (ctxRecords.size() >= ctx.getBlockSize()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Flushing %s records for job instance '%s", ctxRecords.size(), ctx.getJobInstance().getId()));
      }
      // Route only this context's records; records of the job instance's other contexts stay pending
      batchEngine.updateStatisticsAndRoute(ctx, ctxRecords);
      // Dropping the context after routing makes its next accumulation start from empty and
      // subtracts the routed count from the job instance's total.
      transactionContextRecordsInfo.remove(ctx);
    }
  }

  public synchronized Integer size(BatchJobInstanceAdapter jobInstance) {
    return transactionContextRecordsInfo.size(jobInstance);
  }

  public synchronized void flushAndForget(BatchJobInstanceAdapter jobInstance) throws MuleException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Flushing all records for job instance '%s", jobInstance.getId()));
    }
    // The entry set is a snapshot, so removals inside the loop do not disturb the iteration. Each
    // context's pending list is copied before it is routed.
    for (Map.Entry<BatchTransactionContext, List<Record>> entry : transactionContextRecordsInfo
        .getTransactionContextInfo(jobInstance)) {
      batchEngine.updateStatisticsAndRoute(entry.getKey(), ImmutableList.copyOf(entry.getValue()));
      transactionContextRecordsInfo.remove(jobInstance);
    }
    // Also clears the job instance's count when it has no pending contexts, for example a zero
    // total left behind after every context was flushed through tryFlush.
    transactionContextRecordsInfo.remove(jobInstance);
  }

  /*
   * Tracks the records of each transaction context and the record count of each job instance.
   */
  private static class TransactionContextRecordsInfo {

    private Map<BatchTransactionContext, List<Record>> recordsPerTransactionContext = new HashMap<>();
    /**
     * Running total per job instance, kept in step with the lists so that size needs no summing.
     */
    private Map<BatchJobInstanceAdapter, Integer> sizePerJobInstance = new HashMap<>();

    public List<Record> addRecords(BatchTransactionContext ctx, List<Record> records) {
      List<Record> cxtRecords = recordsPerTransactionContext.computeIfAbsent(ctx, key -> new ArrayList<>());
      cxtRecords.addAll(records);
      sizePerJobInstance.putIfAbsent(ctx.getJobInstance(), 0);
      // Example: a job instance at 30 that receives a call of 50 records goes to 80, whichever of
      // its contexts the records belong to.
      sizePerJobInstance.put(ctx.getJobInstance(), sizePerJobInstance.get(ctx.getJobInstance()) + records.size());
      return cxtRecords;
    }

    public void remove(BatchJobInstanceAdapter jobInstance) {
      // Drops every context whose job instance equals the given one.
      recordsPerTransactionContext.keySet().removeIf(key -> key.getJobInstance().equals(jobInstance));
      sizePerJobInstance.remove(jobInstance);
    }

    public void remove(BatchTransactionContext ctx) {
      List<Record> ctxRecords = recordsPerTransactionContext.remove(ctx);
      if (ctxRecords != null) {
        // Example: a total of 150 minus a removed context holding 120 records leaves 30. An
        // unknown context changes nothing.
        sizePerJobInstance.put(ctx.getJobInstance(),
                               sizePerJobInstance.get(ctx.getJobInstance()) - ctxRecords.size());
      }
    }

    public int size(BatchJobInstanceAdapter jobInstance) {
      // Unknown instances report 0 rather than null.
      return sizePerJobInstance.getOrDefault(jobInstance, 0);
    }

    public Set<Map.Entry<BatchTransactionContext, List<Record>>> getTransactionContextInfo(BatchJobInstanceAdapter jobInstance) {
      // Collected into a new set, so callers can change the maps while walking it.
      return recordsPerTransactionContext.entrySet()
          .stream()
          .filter(entry -> entry.getKey().getJobInstance().equals(jobInstance))
          .collect(Collectors.toSet());
    }
  }
}
