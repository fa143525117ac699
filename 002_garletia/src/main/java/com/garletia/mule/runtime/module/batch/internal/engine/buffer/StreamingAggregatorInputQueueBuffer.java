/*
 * Adapts the streaming aggregator queue buffer to one step's input queue and counts, per job
 * instance, how many records it has flushed into that queue. Each flush also lowers the consumer
 * count the aggregator raised when the record was added, and forgetting an instance discards its
 * count.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static java.lang.String.format;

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

public class StreamingAggregatorInputQueueBuffer extends AbstractStreamingAggregatorQueueBuffer {

  /**
   * Counters keyed by job instance id; the loader creates a zero counter on first lookup, so
   * reading an unknown instance yields 0 and leaves an entry behind.
   */
  private final LoadingCache<String, AtomicLong> flushedRecordsCount = CacheBuilder.newBuilder().build(new CacheLoader<String, AtomicLong>() {

    @Override
    public AtomicLong load(String key) throws Exception {
      return new AtomicLong(0);
    }
  });

  public StreamingAggregatorInputQueueBuffer(BatchEngine batchEngine, BatchStepAdapter step) {
    super(format("batch-step-%s-streaming-aggregator-input-queue-buffer", step.getName()), batchEngine, step);
  }

  @Override
  protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance) {
    return batchQueueManager.streamingAggregatorInputQueue(jobInstance, step);
  }

  public long getFlushedRecordCount(BatchJobInstance jobInstance) {
    return getFlushedRecordsCount(jobInstance).get();
  }

  @Override
  protected void doFlush(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, List<Record> records) {
    // Consumers are decremented and the count raised only after the superclass write returns; if
    // it throws, neither happens.
    super.doFlush(jobInstance, ctx, records);

    records.forEach(r -> r.getCompletionCallback().decrementConsumers());
    getFlushedRecordsCount(jobInstance).addAndGet(records.size());
  }

  @Override
  protected void doForget(BatchJobInstanceAdapter jobInstance) {
    super.doForget(jobInstance);
    // Dropping the counter means a later lookup starts again from 0.
    flushedRecordsCount.invalidate(jobInstance.getId());
  }

  private AtomicLong getFlushedRecordsCount(BatchJobInstance jobInstance) {
    return flushedRecordsCount.getUnchecked(jobInstance.getId());
  }
}
