/*
 * Buffers records for a step's streaming aggregator output queue. All buffering and flushing come
 * from the shared base class; this subclass only names the buffer and picks its queue.
 * StreamingAggregatorBuffer drains that queue after the chain runs to route the records.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueDelegate;

/**
 * Implementation of {@link RecordBuffer} specific for the
 * {@link StreamingAggregatorBuffer}
 */
public class StreamingAggregatorOutputQueueBuffer extends AbstractStreamingAggregatorQueueBuffer {

  public StreamingAggregatorOutputQueueBuffer(BatchEngine batchEngine,
                                              BatchStepAdapter step,
                                              boolean exceptionsDisabled) {
    super(String.format("batch-step-%s-streaming-aggregator-output-queue-buffer", step.getName()), batchEngine, step,
          exceptionsDisabled);
  }

  @Override
  protected BatchQueueDelegate getDelegate(BatchJobInstanceAdapter jobInstance) {
    // Looked up by job instance and step, so each instance's records go to that instance's output
    // queue for this step.
    return batchQueueManager.streamingAggregatorOutputQueue(jobInstance, step);
  }
}
