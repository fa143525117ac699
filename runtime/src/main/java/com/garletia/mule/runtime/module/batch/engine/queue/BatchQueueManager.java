package com.garletia.mule.runtime.module.batch.engine.queue;

import com.garletia.mule.runtime.module.batch.BatchProcessingListenersOwner;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import org.mule.runtime.core.api.util.queue.QueueSession;

/**
 * Provides the queues used between steps and aggregators and manages the brokers that back them.
 */
public interface BatchQueueManager extends BatchProcessingListenersOwner {

  /**
   * Queueing mechanism to dispatch <b>non-final</b> records from one step to the other.
   */
  BatchQueueDelegate steppingQueue(BatchJobInstanceAdapter jobInstance);

  /**
   * Queueing mechanism to dispatch input <b>final</b> records to an aggregator.
   */
  BatchQueueDelegate streamingAggregatorInputQueue(BatchJobInstanceAdapter jobInstance, BatchStepAdapter adapter);

  /**
   * Queueing mechanism for aggregators to dispatch records towards the next step.
   */
  BatchQueueDelegate streamingAggregatorOutputQueue(BatchJobInstanceAdapter jobInstance, BatchStepAdapter adapter);

  /**
   * Creates a new {@link QueueSession}
   *
   * @return a new {@link QueueSession}
   */
  QueueSession newQueueSession();

  /**
   * Disposes all resources from the transaction context
   *
   * @param transactionContext
   */
  void disposeQueues(BatchTransactionContext transactionContext);

  /**
   * Releases the broker held for the given job instance.
   */
  void disposeBroker(final BatchJobInstanceAdapter jobInstance);

  /**
   * Returns the number of brokers currently held.
   */
  long brokersSize();
}
