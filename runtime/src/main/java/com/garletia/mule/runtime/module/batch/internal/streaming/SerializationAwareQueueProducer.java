/*
 * Producer that drains a queue of serialized byte arrays, deserializing each element with the
 * ObjectSerializer's internal protocol as it is produced. Each produce call waits up to the
 * configured timeout, then returns the element or null. close detaches the queue, so later calls
 * return null.
 */
package com.garletia.mule.runtime.module.batch.internal.streaming;

import java.io.IOException;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.streaming.iterator.Producer;
import org.mule.runtime.core.api.util.queue.Queue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializationAwareQueueProducer<T> implements Producer<T> {

  private static final Logger logger = LoggerFactory.getLogger(SerializationAwareQueueProducer.class);

  /**
   * Timeout passed to queue.poll when the two-argument constructor is used.
   */
  private static final long DEFAULT_TIMEOUT_VALUE = 1000l;

  private Queue queue;
  private ObjectSerializer serializer;
  private int size;
  private long timeout;

  public SerializationAwareQueueProducer(Queue queue, ObjectSerializer serializer) {
    this(queue, serializer, DEFAULT_TIMEOUT_VALUE);
  }

  public SerializationAwareQueueProducer(Queue queue, ObjectSerializer serializer, long timeout) {
    if (queue == null) {
      throw new IllegalArgumentException("Cannot make a producer out of a null queue");
    }
    this.queue = queue;
    this.serializer = serializer;
    // Size is captured once here and not updated as elements are polled.
    this.size = queue.size();
    this.timeout = timeout;
  }

  @Override
  public T produce() {
    if (queue == null) {
      return null;
    }
    byte[] bytes = null;
    try {
      // Poll with a timeout so this call doesn't block indefinitely once the queue is drained
      bytes = (byte[]) queue.poll(timeout);
    } catch (InterruptedException e) {
      // Restores the interrupt flag; bytes stays null, so the call returns null.
      Thread.currentThread().interrupt();
      logger.warn("Thread interrupted while polling in producer. Will return an empty list", e);
    }
    return bytes != null ? (T) serializer.getInternalProtocol().deserialize(bytes) : null;
  }

  @Override
  public void close() throws IOException {
    this.queue = null;
  }

  public int getSize() {
    return size;
  }
}
