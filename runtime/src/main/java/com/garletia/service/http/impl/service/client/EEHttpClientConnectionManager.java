package com.garletia.service.http.impl.service.client;

import com.garletia.service.http.impl.service.HostNameResolver;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.service.http.impl.service.client.HttpClientConnectionManager;

/**
 * Makes the base client connection manager produce EEGrizzlyHttpClient instances, all sharing one
 * static HostNameResolver passed in at creation.
 */
public class EEHttpClientConnectionManager extends HttpClientConnectionManager {

  /**
   * Public, static and mutable, so every manager and the clients it creates share one resolver.
   * Replacing it affects only clients created afterwards.
   */
  public static HostNameResolver hostNameResolver = new HostNameResolver();

  public EEHttpClientConnectionManager(SchedulerService schedulerService) {
    super(schedulerService);
  }

  @Override
  public HttpClient create(HttpClientConfiguration config, SchedulerConfig schedulerConfig) {
    return new EEGrizzlyHttpClient(config, schedulerService, schedulerConfig, hostNameResolver);
  }
}
