// Stand-in for the runtime host type org.mule.runtime.api.scheduler.SchedulerService: called members only.
package org.mule.runtime.api.scheduler;

public interface SchedulerService {
  Scheduler ioScheduler(SchedulerConfig config);
  default Scheduler ioScheduler() { return ioScheduler(SchedulerConfig.config()); }
  boolean isCurrentThreadForCpuWork();
  Scheduler cpuIntensiveScheduler();
  Scheduler customScheduler(SchedulerConfig config);
}
