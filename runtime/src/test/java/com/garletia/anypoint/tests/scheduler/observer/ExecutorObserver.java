package com.garletia.anypoint.tests.scheduler.observer;

/**
 * Told of what is asked of an {@link com.garletia.anypoint.tests.scheduler.ObservableScheduledExecutorService}.
 */
public interface ExecutorObserver {

  /**
   * Called once per observer, on the thread that handed the task to the executor, before the
   * executor returns.
   */
  void scheduled(ScheduledTask task);

  void shutdown();
}
