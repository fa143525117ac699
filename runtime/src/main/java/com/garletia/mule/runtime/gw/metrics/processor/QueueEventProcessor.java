package com.garletia.mule.runtime.gw.metrics.processor;

import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueue;

/**
 * Leaves every metrics event in the sender's queue; a full queue makes room as the queue decides.
 */
public class QueueEventProcessor implements Processor<Event> {

  private final SizeLimitedQueue<Event> queue;

  public QueueEventProcessor(SizeLimitedQueue<Event> queue) {
    this.queue = queue;
  }

  @Override
  public void accept(Event event) {
    // This processor only adds events. Sending and draining them is left to the sender.
    queue.add(event);
  }
}
