/*
 * Non-transactional QueueStore over one Hazelcast distributed queue. Items are serialized by the
 * inherited support class before they go in and deserialized when they come out. Timed offer and
 * poll go through HazelcastTimeoutUtils.executeWithTimeoutIntervals with a call taking a
 * per-attempt timeout t in milliseconds and a test on its result. Name and capacity come from the
 * Mule side, while size, clear and dispose act on the shared queue, so every node sees their
 * effect. close, start and stop do nothing, and the store reports itself as not persistent.
 */
package com.garletia.mule.runtime.module.cluster.internal.vm;

import com.hazelcast.collection.IQueue;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastTimeoutUtils;
import com.garletia.mule.runtime.module.cluster.internal.serialization.SerializationSaavyQueueSupport;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.queue.QueueConfiguration;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.internal.util.queue.QueueStore;

public class ClusterQueueStore extends SerializationSaavyQueueSupport
    implements QueueStore, Startable, Stoppable {

  private final String name;
  private final QueueConfiguration config;
  /**
   * Holds the serialized forms produced by serialize, not the caller's objects.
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
    // IQueue.put blocks while the queue is at its max size, so this can wait indefinitely for
    // room.
    queue.put(serialize(o));
  }

  @Override
  public boolean offer(Serializable o, int room, long timeout) throws InterruptedException {
    // Each attempt offers the serialized item for t milliseconds; the Boolean result is passed
    // back unchanged as its own success test.
    return (Boolean) HazelcastTimeoutUtils.executeWithTimeoutIntervals(timeout,
                                                                       t -> {
                                                                         try {
                                                                           return queue.offer(serialize(o), t,
                                                                                              TimeUnit.MILLISECONDS);
                                                                         } catch (InterruptedException e) {
                                                                           // The interrupt flag is restored before wrapping,
                                                                           // since the lambda cannot throw the checked
                                                                           // InterruptedException.
                                                                           Thread.currentThread().interrupt();
                                                                           throw new MuleRuntimeException(e);
                                                                         }
                                                                       },
                                                                       result -> result);
  }

  @Override
  public Serializable poll(long timeout) throws InterruptedException {
    // The Objects::nonNull test treats a null poll, meaning nothing arrived within t, as not yet
    // successful; the final raw result is then deserialized.
    return (Serializable) deserialize((Serializable) HazelcastTimeoutUtils.executeWithTimeoutIntervals(timeout,
                                                                                                       t -> {
                                                                                                         try {
                                                                                                           return queue
                                                                                                               .poll(t,
                                                                                                                     TimeUnit.MILLISECONDS);
                                                                                                         } catch (InterruptedException e) {
                                                                                                           Thread
                                                                                                               .currentThread()
                                                                                                               .interrupt();
                                                                                                           throw new MuleRuntimeException(e);
                                                                                                         }
                                                                                                       },
                                                                                                       Objects::nonNull));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Serializable peek() throws InterruptedException {
    // Does not wait: the head is returned, or null when the queue is empty, and passed through
    // deserialize.
    return (Serializable) deserialize((Serializable) queue.peek());
  }

  @Override
  public void untake(Serializable o) throws InterruptedException {
    // The item goes back at the tail like any put, so it lands behind items already waiting rather
    // than at the head.
    queue.put(serialize(o));
  }

  @Override
  public int getSize() {
    // Counts the items in the distributed queue, not only those on this node.
    return queue.size();
  }

  @Override
  public void clear() throws InterruptedException {
    queue.clear();
  }

  @Override
  public void dispose() {
    // destroy removes the distributed queue and its contents for the whole cluster, not just this
    // store's handle.
    queue.destroy();
  }

  @Override
  public int getCapacity() {
    // Taken from the Mule configuration; ClusterQueueManager copies the same value into the
    // Hazelcast max size outside client mode.
    return config.getCapacity();
  }

  @Override
  public void close() {}

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public void start() throws MuleException {}

  @Override
  public void stop() throws MuleException {}

  @Override
  public String toString() {
    return ClusterQueueStore.class.getSimpleName() + "{name: '" + name + "', config: '" + config + "'}";
  }
}
