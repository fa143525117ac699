// Stand-in for the runtime host's queue as seen through a queue session.
package org.mule.runtime.api.queue;

import java.io.Serializable;

public interface Queue {

  int size();

  void put(Serializable item) throws InterruptedException;

  boolean offer(Serializable item, long timeout) throws InterruptedException;

  Serializable take() throws InterruptedException;

  Serializable poll(long timeout) throws InterruptedException;

  Serializable peek() throws InterruptedException;

  void untake(Serializable item) throws InterruptedException;

  void clear() throws InterruptedException;

  String getName();
}
