package com.garletia.mule.runtime.gw.queue;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Wrapper for an underlying size limited queue, that provides thread safety by using synchronized blocks to access the
 * underlying queue structure.
 * 
 * @param <T> the type of elements contained in the underlying queue
 */
public class ConcurrentSizeLimitedQueue<T> implements SizeLimitedQueue<T> {

  private final SizeLimitedQueue<T> queue;

  /**
   * Every call locks on the wrapped queue, so code that uses the inner queue directly must lock on
   * it too to stay consistent.
   */
  ConcurrentSizeLimitedQueue(SizeLimitedQueue<T> queue) {
    this.queue = queue;
  }


  @Override
  public boolean isEmpty() {
    return synchronizedExecution(queue::isEmpty);
  }

  @Override
  public boolean add(T element) {
    return synchronizedExecution(() -> queue.add(element));
  }

  @Override
  public Optional<T> retrieve() {
    return synchronizedExecution(queue::retrieve);
  }

  @Override
  public Optional<T> peek() {
    return synchronizedExecution(queue::peek);
  }

  @Override
  public void clear() {
    synchronizedExecution(queue::clear);
  }

  @Override
  public int size() {
    return synchronizedExecution(queue::size);
  }

  @Override
  public boolean hasCapacity() {
    return synchronizedExecution(queue::hasCapacity);
  }

  /**
   * Each method is atomic on its own, but a check-then-act pair such as hasCapacity followed by
   * add is not.
   */
  private <F> F synchronizedExecution(Supplier<F> supplier) {
    synchronized (queue) {
      return supplier.get();
    }
  }

  private void synchronizedExecution(Runnable runnable) {
    synchronized (queue) {
      runnable.run();
    }
  }
}
