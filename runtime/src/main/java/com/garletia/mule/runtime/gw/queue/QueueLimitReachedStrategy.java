package com.garletia.mule.runtime.gw.queue;

/**
 * Defines a strategy to provide an operation when the limit is reached in the sized queue.
 * 
 * @param <T> the type of element in the {@link SizeLimitedQueue}
 */
public interface QueueLimitReachedStrategy<T> {

  /**
   * Executes the operation for when the queue limit is reached.
   * 
   * @param queue to provide the limit reached operation
   * @param element object to use in the limit reached operation
   * @return true if the operation was successful, false otherwise
   */
  boolean onLimitReached(SizeLimitedQueue<T> queue, T element);
}
