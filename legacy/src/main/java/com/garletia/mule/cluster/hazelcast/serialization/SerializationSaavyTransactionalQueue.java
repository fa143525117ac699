/*
 * Adapts a Hazelcast TransactionalQueue so callers offer and receive plain values while the
 * underlying queue holds ClusterDistributedObject wrappers. Offers wrap the item through the
 * inherited serialize, and take, poll and peek unwrap through deserialize with the same
 * ObjectSerializer. Size, names, partition key and destroy pass straight to the delegate.
 */
package com.garletia.mule.cluster.hazelcast.serialization;

import com.hazelcast.core.TransactionalQueue;

import java.util.concurrent.TimeUnit;

import org.mule.api.serialization.ObjectSerializer;

public final class SerializationSaavyTransactionalQueue<T> extends SerializationSaavyQueueSupport implements TransactionalQueue<T> {

  private final TransactionalQueue<Object> delegate;

  public SerializationSaavyTransactionalQueue(TransactionalQueue delegate, ObjectSerializer objectSerializer) {
    super(objectSerializer);
    this.delegate = delegate;
  }

  @Override
  public boolean offer(T t) {
    return this.delegate.offer(serialize(t));
  }

  @Override
  public boolean offer(T t, long time, TimeUnit timeUnit) throws InterruptedException {
    return this.delegate.offer(serialize(t), time, timeUnit);
  }

  @Override
  public T take() throws InterruptedException {
    return deserialize(this.delegate.take());
  }

  @Override
  public T poll() {
    // An empty queue yields null from the delegate, which deserialize returns unchanged.
    return deserialize(this.delegate.poll());
  }

  @Override
  public T poll(long timeout, TimeUnit timeUnit) throws InterruptedException {
    // When the wait runs out, the delegate's null likewise passes through deserialize unchanged.
    return deserialize(this.delegate.poll(timeout, timeUnit));
  }

  @Override
  public T peek() {
    return deserialize(this.delegate.peek());
  }

  @Override
  public T peek(long timeout, TimeUnit timeUnit) throws InterruptedException {
    return deserialize(this.delegate.peek(timeout, timeUnit));
  }

  @Override
  public int size() {
    return this.delegate.size();
  }


  @Override
  public String getPartitionKey() {
    return this.delegate.getPartitionKey();
  }

  @Override
  public String getName() {
    return this.delegate.getName();
  }

  @Override
  public String getServiceName() {
    return this.delegate.getServiceName();
  }

  @Override
  public void destroy() {
    this.delegate.destroy();
  }

}
