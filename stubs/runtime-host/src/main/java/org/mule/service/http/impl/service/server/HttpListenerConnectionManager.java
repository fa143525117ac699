// Stand-in for the HTTP listener connection manager: called members only.
package org.mule.service.http.impl.service.server;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

public class HttpListenerConnectionManager {

  protected final SchedulerService schedulerService;
  protected final SchedulerConfig schedulerConfig;

  public HttpListenerConnectionManager(SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    this.schedulerService = schedulerService;
    this.schedulerConfig = schedulerConfig;
  }
}
