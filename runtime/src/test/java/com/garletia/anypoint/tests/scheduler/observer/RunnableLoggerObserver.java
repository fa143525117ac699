package com.garletia.anypoint.tests.scheduler.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the tasks handed to the executor, in order, and whether it was shut down.
 */
public class RunnableLoggerObserver implements ExecutorObserver {

  /**
   * Copy-on-write so a test can iterate the tasks while a running task schedules more.
   */
  private final List<ScheduledTask> scheduledTasks = new CopyOnWriteArrayList<>();
  private volatile boolean shutdown;

  @Override
  public void scheduled(ScheduledTask task) {
    scheduledTasks.add(task);
  }

  @Override
  public void shutdown() {
    shutdown = true;
  }

  public List<ScheduledTask> scheduledTasks() {
    // The live list, so later tasks show up in it too.
    return scheduledTasks;
  }

  public boolean isShutdown() {
    return shutdown;
  }
}
