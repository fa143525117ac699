// Stand-in for the runtime host's SimpleConsumer: the streaming consumer.
package org.mule.runtime.core.internal.streaming.object.iterator;

import java.io.IOException;
import java.util.NoSuchElementException;
import org.mule.runtime.core.api.streaming.iterator.Consumer;
import org.mule.runtime.core.api.streaming.iterator.Producer;
/** Hands out what the producer produces, one at a time, until it produces null. */
public class SimpleConsumer<T> implements Consumer<T> {
  private final Producer<T> producer;
  private T next;
  private boolean closed;
  public SimpleConsumer(Producer<T> producer) { this.producer = producer; }
  public T consume() {
    if (isConsumed()) { throw new NoSuchElementException(); }
    T value = next;
    next = null;
    return value;
  }
  public boolean isConsumed() {
    if (closed) { return true; }
    if (next == null) { next = producer.produce(); }
    if (next == null) { try { close(); } catch (IOException e) { } return true; }
    return false;
  }
  public int getSize() { return producer.getSize(); }
  public void close() throws IOException { if (!closed) { closed = true; producer.close(); } }
}
