// Stand-in for the host's Scheduler: a scheduled executor that can be stopped.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

public interface Scheduler extends ScheduledExecutorService {

  void stop();

  String getName();
}
