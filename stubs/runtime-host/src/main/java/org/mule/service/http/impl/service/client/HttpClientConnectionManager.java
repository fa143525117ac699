// Stand-in for the HTTP client connection manager: called members only.
package org.mule.service.http.impl.service.client;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;

public class HttpClientConnectionManager {

  protected final SchedulerService schedulerService;

  public HttpClientConnectionManager(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  public HttpClient create(HttpClientConfiguration config, SchedulerConfig schedulerConfig) {
    return new GrizzlyHttpClient(config, schedulerService, schedulerConfig);
  }
}
