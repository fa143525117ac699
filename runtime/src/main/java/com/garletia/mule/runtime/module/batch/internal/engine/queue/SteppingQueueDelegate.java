package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import static java.lang.String.format;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.Collection;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.util.queue.QueueManager;

/**
 * The stepping queue of a job instance: the blocks of records waiting for their next step.
 */
public class SteppingQueueDelegate extends AbstractBatchQueueDelegate {

  private final List<BatchProcessingListener> listeners;

  public SteppingQueueDelegate(BatchJobInstanceAdapter jobInstance, QueueManager queueManager, long queueTimeout,
                               ObjectSerializer serializer, MuleContext muleContext, List<BatchProcessingListener> listeners) {
    super(jobInstance, queueManager, queueTimeout, serializer, muleContext);
    this.listeners = listeners;
  }

  /** Queues the records, then tells the listeners (the record dispatcher among them) that there is work. */
  @Override
  public void dispatch(BatchTransactionContext ctx, Collection<Record> records) throws MuleException {
    // Listeners are told only after the records are queued, so if queueing throws, nobody is
    // notified. A null or empty collection still reaches the superclass but notifies no listener.
    super.dispatch(ctx, records);
    if (records != null && !records.isEmpty()) {
      for (BatchProcessingListener listener : listeners) {
        listener.onSteppingQueueDispatch(jobInstance, records);
      }
    }
  }

  @Override
  protected String buildQueueName() {
    // Job name and instance id give each instance its own queue, e.g. BSQ-orders-42 for instance
    // 42 of job orders.
    return format("BSQ-%s-%s", jobInstance.getOwnerJobName(), jobInstance.getId());
  }
}
