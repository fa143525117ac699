package com.garletia.mule.runtime.gw.queue;

import java.util.Optional;
import java.util.Queue;

/**
 * Default queue implementation that uses the specified underlying {@link Queue} and keeps a count of the current elements within
 * it and the size limit to check if there is room for adding an element or not, if not the specific queue strategy is called to
 * provide the operation to be executed, that could getting something from the queue to create space before adding the element
 * passed.
 * 
 * @param <T> the type of element in the {@link Queue} to be used
 */
public class DefaultSizeLimitedQueue<T> implements SizeLimitedQueue<T> {

  protected Queue<T> queue;
  protected QueueLimitReachedStrategy<T> limitReachedStrategy;
  private long limit;
  /**
   * Size is counted here rather than asked of the backing queue, so shared or partitioned queues
   * can keep their own counts.
   */
  private long size = 0;

  public DefaultSizeLimitedQueue(Queue<T> queue, QueueLimitReachedStrategy<T> strategy, long limit) {
    this.queue = queue;
    this.limitReachedStrategy = strategy;
    this.limit = limit;
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public boolean add(T element) {
    if (!hasCapacity()) {
      // When full, the strategy decides the result. CircularQueueStrategy calls back into this add
      // after making room.
      return limitReachedStrategy.onLimitReached(this, element);
    } else {
      queue.add(element);
      size++;
      return true;
    }
  }

  @Override
  public Optional<T> retrieve() {
    Optional<T> element = Optional.ofNullable(queue.poll());
    // Polling an empty queue gives null, so size drops only when an element really came out.
    element.ifPresent(e -> size--);
    return element;
  }

  @Override
  public Optional<T> peek() {
    return Optional.ofNullable(queue.peek());
  }

  @Override
  public void clear() {
    queue.clear();
    size = 0;

  }

  @Override
  public int size() {
    // Narrows the long count to int; counts above Integer.MAX_VALUE would wrap.
    return new Long(size).intValue();
  }

  @Override
  public boolean hasCapacity() {
    return size() < limit;
  }
}
