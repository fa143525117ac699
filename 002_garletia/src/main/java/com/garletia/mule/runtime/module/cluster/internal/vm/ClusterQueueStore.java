/*
 * Adapts a Hazelcast IQueue to Mule's QueueStore. Items are serialized through the inherited
 * support before they enter the distributed queue and deserialized when they are read back. The
 * capacity comes from the Mule QueueConfiguration, and every lifecycle method except dispose does
 * nothing.
 */
package com.garletia.mule.runtime.module.cluster.internal.vm;

import com.hazelcast.collection.IQueue;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastTimeoutUtils;
import com.garletia.mule.runtime.module.cluster.internal.serialization.SerializationSaavyQueueSupport;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.queue.QueueConfiguration;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.internal.util.queue.QueueStore;

/**
 * A basic distributed queueStore that delegates to {@link IQueue} for its implementation.
 */
public class ClusterQueueStore extends SerializationSaavyQueueSupport implements QueueStore, Startable, Stoppable {

  private final String name;
  private final QueueConfiguration config;
  /**
   * Holds serialized forms rather than the callers' objects, which is why each read passes through
   * deserialize.
   */
  private final IQueue<Object> queue;

  public ClusterQueueStore(String name, QueueConfiguration config, IQueue<Object> queue, ObjectSerializer objectSerializer) {
    super(objectSerializer);
    this.config = config;
    this.name = name;
    this.queue = queue;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void putNow(Serializable o) throws InterruptedException {
    queue.put(serialize(o));
  }

  @Override
  public boolean offer(Serializable o, int room, long timeout) throws InterruptedException {
    // The room argument is not used. The total timeout goes to HazelcastTimeoutUtils, which runs
    // the offer with a per-attempt timeout t, and the last lambda marks a true result as a
    // successful attempt.
    return HazelcastTimeoutUtils.executeWithTimeoutIntervals(timeout,
                                                             t -> queue.offer(serialize(o), t, TimeUnit.MILLISECONDS),
                                                             result -> result);
  }

  @Override
  public Serializable poll(long timeout) throws InterruptedException {
    // The poll runs with the same timeout helper; a non-null element marks success, and the
    // element is deserialized before it is returned.
    return (Serializable) deserialize(HazelcastTimeoutUtils.executeWithTimeoutIntervals(timeout,
                                                                                        t -> queue.poll(t, TimeUnit.MILLISECONDS),
                                                                                        Objects::nonNull));
  }

  @Override
  public Serializable peek() throws InterruptedException {
    // Reads the head without removing it, so the element stays in the distributed queue.
    return (Serializable) deserialize((Serializable) queue.peek());
  }

  @Override
  public void untake(Serializable item) throws InterruptedException {
    // put appends at the tail, so a returned item goes behind the items already queued and does
    // not regain its place at the head.
    queue.put(serialize(item));
  }

  @Override
  public int getSize() {
    return queue.size();
  }

  @Override
  public void clear() throws InterruptedException {
    queue.clear();
  }

  @Override
  public void dispose() {
    // destroy removes the distributed queue itself, together with its contents, for every member
    // using that name.
    queue.destroy();
  }

  @Override
  public int getCapacity() {
    // The same capacity becomes the Hazelcast queue's max size when ClusterQueueManager creates
    // this store in server mode.
    return config.getCapacity();
  }

  @Override
  public void close() {
    // Do nothing
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public void start() throws MuleException {
    // Do nothing
  }

  @Override
  public void stop() throws MuleException {
    // Do nothing
  }

  @Override
  public String toString() {
    return ClusterQueueStore.class.getSimpleName() + "{name: '" + name + "', config: '" + config + "'}";
  }
}
