/*
 * Configuration that takes a CPU-intensive scheduler from the injected service on initialise and
 * shuts it down on dispose; start and stop do nothing, so the scheduler stays available until
 * disposal.
 */
package com.garletia.mule.framework.test.schedulers;

import javax.inject.Inject;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.Configuration;

@Configuration(name = "shutdown")
public class ShutdownConfiguration implements Lifecycle {

  @Inject
  private SchedulerService schedulerService;

  private Scheduler scheduler;

  @Override
  public void initialise() {
    scheduler = schedulerService.cpuIntensiveScheduler();
  }

  @Override
  public void dispose() {
    // shutdownNow tries to stop running tasks instead of waiting for them; it needs initialise to
    // have run, otherwise the field is null.
    scheduler.shutdownNow();
  }

  @Override
  public void start() throws MuleException {
    // Nothing to do
  }

  @Override
  public void stop() throws MuleException {
    // Nothing to do
  }
}
