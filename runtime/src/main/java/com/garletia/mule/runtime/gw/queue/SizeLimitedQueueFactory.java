package com.garletia.mule.runtime.gw.queue;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;

/**
 * Factory that creates {@link SizeLimitedQueue} instances.
 */
public class SizeLimitedQueueFactory {

  /**
   * Creates a {@link SizeLimitedQueue} that used an underlying {@link Queue} to stored the messages of the size limited type and
   * applies the strategy to discard the oldest message and keep the newer ones.
   * 
   * @param queue underlying collection to store the elements
   * @param limit size used to constraint the number of elements that can be stored in the collection.
   * @return the {@link SizeLimitedQueue}
   */
  public <T> SizeLimitedQueue<T> createCircularQueue(Queue<T> queue, long limit) {
    // Oldest-first eviction: when full, the head is dropped to take the new element.
    return new DefaultSizeLimitedQueue<>(queue, new CircularQueueStrategy<>(), limit);
  }

  /**
   * Adds locking to the circular queue for use from several threads.
   */
  public <T> SizeLimitedQueue<T> createConcurrentCircularQueue(ArrayDeque<T> queue, int maxSize) {
    return new ConcurrentSizeLimitedQueue<>(createCircularQueue(queue, maxSize));
  }

  /**
   * The queue-wide limit and each per-key limit apply together. A full key rejects new elements
   * rather than evicting.
   */
  public <T> SizeLimitedPartitionedQueue<T> createCircularPartitionedQueue(Queue<T> queue, long queueLimit, long partitionLimit,
                                                                           Function<T, String> partitioner) {
    return new SizeLimitedPartitionedQueue<>(queue, queueLimit, partitionLimit, partitioner, new CircularQueueStrategy<>());
  }
}
