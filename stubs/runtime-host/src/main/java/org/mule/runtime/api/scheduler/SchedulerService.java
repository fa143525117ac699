// Stand-in for the runtime host's scheduler service: called members only.
package org.mule.runtime.api.scheduler;

import org.mule.runtime.api.service.Service;

public interface SchedulerService extends Service {

  Scheduler ioScheduler(SchedulerConfig config);
}
