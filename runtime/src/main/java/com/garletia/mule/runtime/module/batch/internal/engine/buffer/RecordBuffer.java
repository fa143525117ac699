package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

/**
 * Holds records of job instances until there are enough of them to hand on together.
 */
public interface RecordBuffer {

  String getName();

  /** Adds a record of the context's block; returns how many records the buffer now holds for that group. */
  int add(BatchJobInstanceAdapter jobInstance, BatchTransactionContext ctx, Record record);

  /** Hands on what the buffer holds for the instance. */
  void flush(BatchJobInstanceAdapter jobInstance);

  /** Drops what the buffer holds for the instance. */
  void forget(BatchJobInstanceAdapter jobInstance);

  /**
   * Hands on what the buffer holds for the instance, then drops it.
   */
  void flushAndForget(BatchJobInstanceAdapter jobInstance);

  /**
   * The number of records held for the instance across all of its groups.
   */
  long size(BatchJobInstanceAdapter jobInstance);
}
