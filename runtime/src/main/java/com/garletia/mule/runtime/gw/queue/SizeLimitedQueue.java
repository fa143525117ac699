package com.garletia.mule.runtime.gw.queue;

import java.util.Optional;

/**
 * Defines a collection that behaves like a {@link java.util.Queue} but that is constrained by a limit size.
 * 
 * @param <T> the type of element in the {@link SizeLimitedQueue} 
 */
public interface SizeLimitedQueue<T> {

  /**
   * Returns if the queue doesn't have any elements.
   *
   * @return true if there no elements in the queue
   */
  boolean isEmpty();

  /**
   * Adds an element to the collection, or executes the limit reached operation if the capacity was reached.
   * 
   * @return true if the element was added, false otherwise
   */
  boolean add(T element);

  /**
   * @return the current element in the Queue, removing it, that could be empty if there is no element.
   */
  Optional<T> retrieve();

  /**
   * @return the current element in the Queue, that could be empty if there is no element. This methods doesn't discard the
   *         message
   */
  Optional<T> peek();

  /**
   * Removes all elements from the Queue.
   */
  void clear();

  /**
   * @return the actual size of the collection.
   */
  int size();

  /**
   * @return true if the Queue still has room for more elements, false otherwise.
   */
  boolean hasCapacity();
}
