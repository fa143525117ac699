// Stand-in for the runtime host's ConsumerStreamingIterator.
package org.mule.runtime.core.api.streaming.iterator;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import org.mule.runtime.api.streaming.HasSize;
public class ConsumerStreamingIterator<T> implements Iterator<T>, Closeable, HasSize {
  private final Consumer<T> consumer;
  public ConsumerStreamingIterator(Consumer<T> consumer) { this.consumer = consumer; }
  public boolean hasNext() { return !consumer.isConsumed(); }
  public T next() { return consumer.consume(); }
  public void close() throws IOException { consumer.close(); }
  public int getSize() { return consumer.getSize(); }
}
