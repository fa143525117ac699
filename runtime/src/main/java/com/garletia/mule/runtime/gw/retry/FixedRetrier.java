/*
 * Runs a task at once and, whenever it throws an Exception, schedules another attempt after a
 * fixed delay on a single-threaded executor kept per task key, repeating until a run succeeds;
 * dispose stops every executor.
 */
package com.garletia.mule.runtime.gw.retry;

import com.garletia.mule.runtime.gw.util.NamedThreadFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class retries failed tasks after a fixed delay, using one
 * single-threaded scheduler per task key.
 *
 */
public class FixedRetrier {

  private static final Logger LOGGER = LoggerFactory.getLogger(FixedRetrier.class);

  /**
   * Executors are created lazily per key and never removed, so repeated failures for one key reuse
   * the same thread named after that key.
   */
  private final ConcurrentHashMap<String, ScheduledExecutorService> scheduledExecutors = new ConcurrentHashMap<>();
  private final long delay;
  private final TimeUnit unit;

  public FixedRetrier(long delay, TimeUnit unit) {
    this.delay = delay;
    this.unit = unit;
  }

  private void scheduleRetry(String key, Runnable runnable) {
    ScheduledExecutorService executor = scheduledExecutors
        .computeIfAbsent(key, k -> Executors.newScheduledThreadPool(1, new NamedThreadFactory(k)));

    // The retry re-enters tryOrReschedule, so a failing task is retried every delay until it
    // completes.
    executor.schedule(() -> tryOrReschedule(key, runnable), delay, unit);
  }

  /**
   * The first attempt runs on the caller's thread; later attempts run on the key's executor.
   */
  public void tryOrReschedule(String key, Runnable runnable) {
    try {
      runnable.run();
    } catch (Exception e) {
      LOGGER.debug("Failed to complete task {}. It will be rescheduled after {} {}", key, delay, unit, e);
      scheduleRetry(key, runnable);
    }
  }

  public void dispose() {
    // shutdownNow cancels pending retries, but the executors remain in the map.
    scheduledExecutors.forEach((key, value) -> value.shutdownNow());
  }
}
