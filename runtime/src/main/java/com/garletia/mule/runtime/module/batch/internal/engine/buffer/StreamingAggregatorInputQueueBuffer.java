/*
 * Buffers records for a step's streaming aggregator input queue and counts, per job instance, how
 * many records it has flushed. Storage and flushing come from the shared base class, which writes
 * into the queue chosen by getDelegate. After each flush the records' consumer counts are
 * decremented and the batch size is added to the instance's counter. Forgetting an instance drops
 * its counter. StreamingAggregatorBuffer.size adds this count to the records still buffered.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation of {@link RecordBuffer} specific for the
 * {@link StreamingAggregatorBuffer}
 */
public class StreamingAggregatorInputQueueBuffer extends AbstractStreamingAggregatorQueueBuffer {

  /**
   * Counters are keyed by job instance id. The loader creates a zero counter on first lookup, so
   * an instance that was never flushed reads as 0 without being registered.
   */
  private final LoadingCache<String, AtomicLong> flushedRecordsCount =
      CacheBuilder.newBuilder().build(new CacheLoader<String, AtomicLong>() {

        @Override
        public AtomicLong load(String key) throws Exception {
          return new AtomicLong(0);
        }
      });

  public StreamingAggregatorInputQueueBuffer(BatchEngine batchEngine,
                                             BatchStepAdapter step,
                                             boolean exceptionsDisabled) {
    super(String.format("batch-step-%s-streaming-aggregator-input-queue-buffer", step.getName()), batchEngine, step,
          exceptionsDisabled);
  }

  @Override
  protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance) {
    return batchQueueManager.streamingAggregatorInputQueue(jobInstance, step);
  }

  /**
   * Count of records flushed by this buffer for the given job instance
   */
  public long getFlushedRecordCount(BatchJobInstance jobInstance) {
    return getFlushedRecordsCount(jobInstance).get();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doFlush(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, List<Record> records) {
    super.doFlush(jobInstance, ctx, records);
    // Balances the incrementConsumers call made when StreamingAggregatorBuffer.add accepted each
    // record.
    records.forEach(r -> r.getCompletionCallback().decrementConsumers());
    // Runs after super.doFlush, so a failing flush does not advance the count. For example,
    // flushing 3 records onto a count of 5 gives 8.
    getFlushedRecordsCount(jobInstance).addAndGet(records.size());
  }

  @Override
  protected void doForget(BatchJobInstanceAdapter jobInstance) {
    super.doForget(jobInstance);
    // Drops the counter, so a later lookup for the same id starts again at 0.
    flushedRecordsCount.invalidate(jobInstance.getId());
  }

  private AtomicLong getFlushedRecordsCount(BatchJobInstance jobInstance) {
    return flushedRecordsCount.getUnchecked(jobInstance.getId());
  }

}
