package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;

/**
 * Buffers records routed to their next step and puts them back on the instance's stepping queue, block by block.
 */
public class SteppingQueueBuffer extends TransactionalQueueBuffer {

  private static final String NAME = "BATCH_STEPPING_QUEUE_BUFFER";

  /**
   * exceptionsDisabled is passed on and decides whether rolled-back records also carry the raw
   * exception.
   */
  public SteppingQueueBuffer(BatchEngine batchEngine, boolean exceptionsDisabled) {
    super(NAME, batchEngine, exceptionsDisabled);
  }

  @Override
  protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance) {
    // Every block this buffer completes or flushes goes back onto the stepping queue of its own
    // instance.
    return batchQueueManager.steppingQueue(jobInstance);
  }
}
