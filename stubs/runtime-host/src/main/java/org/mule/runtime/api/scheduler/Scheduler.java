// Stand-in for the runtime host type org.mule.runtime.api.scheduler.Scheduler: called members only.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;
public interface Scheduler extends ScheduledExecutorService {
  void stop();
  String getName();
}
