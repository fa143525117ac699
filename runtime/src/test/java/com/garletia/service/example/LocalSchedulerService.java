package com.garletia.service.example;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

/**
 * The host's scheduler service, as the runtime hands it to the services it loads: one pool of daemon threads.
 */
public class LocalSchedulerService implements SchedulerService {

  @Override
  public String getName() {
    return "Local scheduler service";
  }

  @Override
  public Scheduler ioScheduler(SchedulerConfig config) {
    return new LocalScheduler();
  }

  static class LocalScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

    LocalScheduler() {
      super(2, r -> {
        Thread thread = new Thread(r, "io");
        thread.setDaemon(true);
        return thread;
      });
    }

    @Override
    public void stop() {
      shutdownNow();
    }
  }
}
