package com.garletia.service.http.impl.service;

import jakarta.inject.Inject;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;
import org.mule.runtime.http.api.HttpService;

/**
 * Provides the EE HTTP service to the runtime, which injects the scheduler service it runs on.
 */
public class EEHttpServiceProvider implements ServiceProvider {

  @Inject
  private SchedulerService schedulerService;

  @Override
  public ServiceDefinition getServiceDefinition() {
    // Depends on the injected field, so this must run after injection. Each call builds a new
    // implementation.
    return new ServiceDefinition(HttpService.class, new EEHttpServiceImplementation(schedulerService));
  }
}
