package com.garletia.anypoint.tests.scheduler.observer;

/**
 * Runs each task as soon as it is handed to the executor, on the caller's thread, ignoring its delay.
 */
public class NonParallelRunnerObserver implements ExecutorObserver {

  @Override
  public void scheduled(ScheduledTask task) {
    // The delay is ignored, a periodic task runs once, and a task that schedules another runs it
    // nested on the same stack.
    task.runnable().run();
  }

  @Override
  public void shutdown() {
    // nothing runs later
  }
}
