/*
 * Builds backoff schedulers that all run on the one executor given to the constructor. create
 * ignores the executor it is passed, so every scheduler it returns shares that same stored
 * executor.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.factory;

import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;

import java.util.concurrent.ScheduledExecutorService;

public class FixedExecutorBackoffSchedulerFactory implements BackoffSchedulerFactory {

  private final ScheduledExecutorService executorService;

  public FixedExecutorBackoffSchedulerFactory(final ScheduledExecutorService executorService) {
    this.executorService = executorService;
  }

  public BackoffScheduler create(final ScheduledExecutorService executorService) {
    return new BackoffScheduler(this.executorService);
  }

}
