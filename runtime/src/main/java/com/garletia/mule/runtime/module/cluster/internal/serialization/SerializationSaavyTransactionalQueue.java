/*
 * Adapts a Hazelcast transactional queue so callers offer and receive plain values while the queue
 * itself stores ClusterDistributedObject wrappers. Writes wrap through the inherited serialize,
 * reads unwrap through deserialize, and size, naming and destroy pass straight to the delegate.
 */
package com.garletia.mule.runtime.module.cluster.internal.serialization;

import com.hazelcast.transaction.TransactionalQueue;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.serialization.ObjectSerializer;

/**
 * An implementation of a {@link TransactionalQueue} that does (de)serialization of it's values &amp; is safe to use with the
 * built-in serialization capabilities of Hazelcast.
 */
public final class SerializationSaavyTransactionalQueue<T> extends SerializationSaavyQueueSupport implements TransactionalQueue<T> {

  /**
   * Typed as Object because it holds the wrappers, not values of T.
   */
  private final TransactionalQueue<Object> delegate;

  public SerializationSaavyTransactionalQueue(TransactionalQueue delegate, ObjectSerializer objectSerializer) {
    super(objectSerializer);
    this.delegate = delegate;
  }

  @Override
  public boolean offer(T object) {
    // Each offered element is wrapped with its natural value and the internal protocol, so it
    // reaches the queue as a ClusterDistributedObject.
    return delegate.offer(serialize(object));
  }

  @Override
  public boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
    return delegate.offer(serialize(t), timeout, unit);
  }

  @Override
  public T take() throws InterruptedException {
    return deserialize(delegate.take());
  }

  @Override
  public T poll() {
    // An empty queue yields null, which deserialize returns unchanged.
    return deserialize(delegate.poll());
  }

  @Override
  public T poll(long timeout, TimeUnit unit) throws InterruptedException {
    return deserialize(delegate.poll(timeout, unit));
  }

  @Override
  public T peek() {
    return deserialize(delegate.peek());
  }

  @Override
  public T peek(long timeout, TimeUnit unit) throws InterruptedException {
    return deserialize(delegate.peek(timeout, unit));
  }

  @Override
  public int size() {
    // The count is of wrapped elements in the delegate, one per offered value.
    return delegate.size();
  }

  @Override
  public String getPartitionKey() {
    return delegate.getPartitionKey();
  }

  @Override
  public String getName() {
    return delegate.getName();
  }

  @Override
  public String getServiceName() {
    return delegate.getServiceName();
  }

  @Override
  public void destroy() {
    delegate.destroy();
  }
}
