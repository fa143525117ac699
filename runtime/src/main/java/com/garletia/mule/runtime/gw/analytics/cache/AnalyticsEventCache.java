package com.garletia.mule.runtime.gw.analytics.cache;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bounded queue of analytics events kept in a MapDB store. The dispatcher offers events, the
 * pollers (or the agent, through the artifact's custom service) take them in batches.
 * <p>
 * An offer is refused when the queue holds {@code capacity} events, or when {@code threshold}
 * events were already accepted since the last batch was taken (the limit of policy violations
 * sent each push period; regular caches have none).
 */
public class AnalyticsEventCache {

  private final Queue<AnalyticsHttpEvent> queue;
  private final int capacity;
  private final int threshold;
  /**
   * size() reads this counter rather than the queue and takes no lock, so it may lag an offer or
   * take in progress.
   */
  private final AtomicInteger size = new AtomicInteger();
  private final AtomicInteger acceptedSinceLastTake = new AtomicInteger();

  public AnalyticsEventCache(Queue<AnalyticsHttpEvent> queue, int capacity, int threshold) {
    this.queue = queue;
    this.capacity = capacity;
    this.threshold = threshold;
  }

  public synchronized boolean offer(AnalyticsHttpEvent event) {
    // Both limits are checked before the queue is touched. With the regular caches'
    // Integer.MAX_VALUE threshold, only capacity applies. A capacity of 0 refuses every event.
    if (size.get() >= capacity || acceptedSinceLastTake.get() >= threshold) {
      return false;
    }
    if (queue.offer(event)) {
      size.incrementAndGet();
      acceptedSinceLastTake.incrementAndGet();
      return true;
    }
    return false;
  }

  /**
   * Takes up to {@code maxEvents} events, oldest first.
   */
  public synchronized List<AnalyticsHttpEvent> take(int maxEvents) {
    List<AnalyticsHttpEvent> events = new ArrayList<>();
    AnalyticsHttpEvent event;
    // A maxEvents of 0 or less returns an empty list.
    while (events.size() < maxEvents && (event = queue.poll()) != null) {
      events.add(event);
      size.decrementAndGet();
    }
    // The count is reset even when nothing was taken, so every take starts a new threshold period.
    acceptedSinceLastTake.set(0);
    return events;
  }

  public int size() {
    return size.get();
  }
}
