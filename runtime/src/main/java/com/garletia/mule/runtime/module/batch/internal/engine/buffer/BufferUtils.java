package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.engine.transaction.BatchTransactionContextProvider;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.util.StreamingUtils;

/**
 * Helpers for pushing records into buffers.
 */
public class BufferUtils {

  /**
   * Adds the record to the given buffer and acknowledges it in the current transaction context,
   * committing that context once its block is completed
   *
   * @param jobInstance the owner
   * @param buffer the buffer to push the record to
   * @param currentContext the current transaction context
   * @param contexts the context provider
   * @param record the record to buffer
   * @return the value returned by the buffer when adding the record
   */
  public static int addToBufferInSplitTransaction(BatchJobInstanceAdapter jobInstance,
                                                  RecordBuffer buffer,
                                                  BatchTransactionContext currentContext,
                                                  BatchTransactionContextProvider contexts,
                                                  Record record) {
    // Locking on the buffer keeps the add, the ack and the commit together against other threads
    // using the same buffer.
    synchronized (buffer) {
      // Consume the repeatable payload before buffering the record
      final TypedValue<Object> payload = record.getPayload();
      // The repeatable payload is resolved to a consumed value so the buffered record does not
      // rely on the stream staying open.
      record.setPayload(StreamingUtils.consumeRepeatableValue(payload), record.getAttributes());

      // The record goes into the provider's context for the instance, which may differ from
      // currentContext.
      int size = buffer.add(jobInstance, contexts.get(jobInstance), record);

      // With no current context the record is buffered but nothing is acknowledged or committed.
      if (currentContext != null) {
        // The ack has to come before the block check, so the record that completes the block is
        // the one that triggers the commit.
        currentContext.ackSingleRecordProcessed();
        // The commit runs only when this ack completes the block, so each block is committed once.
        if (currentContext.isBlockCompleted()) {
          // Commit the current context, not the one handed out by the provider
          BatchUtils.commit(currentContext);
        }
      }

      // The size comes back whether or not a context was acknowledged.
      return size;
    }
  }
}
