// Stand-in for the runtime host's scheduler: called members only.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

public interface Scheduler extends ScheduledExecutorService {

  void stop();
}
