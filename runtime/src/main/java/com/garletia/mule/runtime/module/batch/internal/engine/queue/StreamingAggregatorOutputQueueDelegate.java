package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import static java.lang.String.format;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;

/**
 * The queue where a streaming aggregator of a step puts the records it has streamed, until they are routed on.
 */
public class StreamingAggregatorOutputQueueDelegate extends AbstractStreamingAggregatorQueueDelegate {

  public StreamingAggregatorOutputQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager,
                                                long queueTimeout, BatchStepAdapter step, ObjectSerializer serializer,
                                                MuleContext muleContext) {
    super(jobInstance, queueManager, queueTimeout, step, serializer, muleContext);
  }

  @Override
  protected String buildQueueName() {
    // The step name gives each step of an instance its own output queue, e.g.
    // BSAOQ-orders-42-load. The BSAOQ prefix keeps it apart from the input queue.
    return format("BSAOQ-%s-%s-%s", jobInstance.getOwnerJobName(), jobInstance.getId(), step.getName());
  }
}
