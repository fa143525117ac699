// Stand-in for the runtime host's ListConsumer.
package org.mule.runtime.core.api.streaming.iterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
/** Hands out the items of the lists a producer produces, one item at a time. */
public class ListConsumer<T> implements Consumer<T> {
  private final Producer<List<T>> producer;
  private Iterator<T> current;
  private boolean closed;
  public ListConsumer(Producer<List<T>> producer) { this.producer = producer; }
  public T consume() {
    if (isConsumed()) { throw new NoSuchElementException(); }
    return current.next();
  }
  public boolean isConsumed() {
    if (closed) { return true; }
    while (current == null || !current.hasNext()) {
      List<T> page = producer.produce();
      if (page == null) { try { close(); } catch (IOException e) { } return true; }
      current = page.iterator();
    }
    return false;
  }
  public int getSize() { return producer.getSize(); }
  public void close() throws IOException { if (!closed) { closed = true; producer.close(); } }
}
