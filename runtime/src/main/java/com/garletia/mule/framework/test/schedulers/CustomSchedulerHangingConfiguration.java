/*
 * Mule extension configuration that gets a custom scheduler from the injected scheduler service
 * when initialised and stops it when the configuration is stopped; start and dispose do nothing.
 */
package com.garletia.mule.framework.test.schedulers;

import javax.inject.Inject;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.extension.api.annotation.Configuration;

@Configuration(name = "custom-scheduler-hanging")
public class CustomSchedulerHangingConfiguration implements Lifecycle {

  @Inject
  private SchedulerService schedulerService;

  private Scheduler customScheduler;

  @Override
  public void initialise() {
    // Named customSchedulerHanging and capped at 10 tasks running at once.
    customScheduler = schedulerService.customScheduler(SchedulerConfig.config()
        .withName("customSchedulerHanging")
        .withMaxConcurrentTasks(10));
  }

  @Override
  public void dispose() {
    // Nothing to do
  }

  @Override
  public void start() throws MuleException {
    // Nothing to do
  }

  @Override
  public void stop() throws MuleException {
    // Relies on initialise having set the field; if stop ran before it, this line would throw a
    // NullPointerException.
    customScheduler.stop();
  }
}
