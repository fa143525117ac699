/*
 * Extends the base queue delegate with the batch step it serves, kept in a field for subclasses,
 * while the queue name is still left to subclasses through buildQueueName.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;

public abstract class AbstractStreamingAggregatorQueueDelegate extends AbstractBatchQueueDelegate {

  /**
   * Fixed at construction. All blocks this delegate queues belong to this step.
   */
  protected final BatchStepAdapter step;

  public AbstractStreamingAggregatorQueueDelegate(BatchJobInstanceAdapter jobInstance,
                                                  QueueManager queueManager,
                                                  long queueTimeout,
                                                  BatchStepAdapter step,
                                                  ObjectSerializer serializer,
                                                  MuleContext muleContext) {
    super(jobInstance, queueManager, queueTimeout, serializer, muleContext);
    this.step = step;
  }

}
