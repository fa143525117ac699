package com.garletia.mule.runtime.gw.queue;

/**
 * Default queue strategy implementation that uses as the {@link SizeLimitedQueue#retrieve} method to discard the message and
 * {@link SizeLimitedQueue#add} to add the given element to the queue replacing and checking the queue limit so the new element
 * will be the newest message.
 * 
 * @param <T> the type of element in the {@link SizeLimitedQueue}
 */
public class CircularQueueStrategy<T> implements QueueLimitReachedStrategy<T> {

  /**
   * Drops the oldest element to make room, then adds the new one, so the newest element is always
   * kept. With limit 0 this loops forever, because add always finds the queue full.
   */
  @Override
  public boolean onLimitReached(SizeLimitedQueue<T> queue, T element) {
    queue.retrieve();
    queue.add(element);
    return true;
  }
}
