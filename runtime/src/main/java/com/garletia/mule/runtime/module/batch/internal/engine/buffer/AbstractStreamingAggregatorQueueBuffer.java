package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

/**
 * Base of the queue buffers of a streaming aggregator; each belongs to one step.
 */
public abstract class AbstractStreamingAggregatorQueueBuffer extends TransactionalQueueBuffer {

  /**
   * Fixed at construction; a buffer never moves to another step.
   */
  protected final BatchStepAdapter step;

  protected AbstractStreamingAggregatorQueueBuffer(String name, BatchEngine batchEngine, BatchStepAdapter step,
                                                   boolean exceptionsDisabled) {
    // Exceptions setting and engine go to the transactional queue base unchanged.
    super(name, batchEngine, exceptionsDisabled);
    this.step = step;
  }
}
