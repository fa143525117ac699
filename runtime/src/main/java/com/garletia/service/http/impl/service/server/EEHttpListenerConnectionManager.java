package com.garletia.service.http.impl.service.server;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.service.http.impl.service.server.HttpListenerConnectionManager;

/**
 * Listener connection manager of the EE HTTP service.
 */
public class EEHttpListenerConnectionManager extends HttpListenerConnectionManager {

  /**
   * Adds nothing to the base manager; both arguments are passed straight on.
   */
  public EEHttpListenerConnectionManager(SchedulerService schedulerService, SchedulerConfig schedulerConfig) {
    super(schedulerService, schedulerConfig);
  }
}
