// Stand-in for the runtime host's Consumer.
package org.mule.runtime.core.api.streaming.iterator;

import java.io.Closeable;
import org.mule.runtime.api.streaming.HasSize;
public interface Consumer<T> extends Closeable, HasSize {
  T consume() throws java.util.NoSuchElementException;
  boolean isConsumed();
}
