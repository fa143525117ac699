// Stand-in for the runtime host's storage behind one queue.
package org.mule.runtime.core.internal.util.queue;

import java.io.Serializable;

public interface QueueStore {

  String getName();

  void putNow(Serializable o) throws InterruptedException;

  boolean offer(Serializable o, int room, long timeout) throws InterruptedException;

  Serializable poll(long timeout) throws InterruptedException;

  Serializable peek() throws InterruptedException;

  void untake(Serializable item) throws InterruptedException;

  int getSize();

  void clear() throws InterruptedException;

  void dispose();

  int getCapacity();

  void close();

  boolean isPersistent();
}
