// Stand-in for the HTTP service implementation: builds the client and listener connection managers on start: called members only.
package org.mule.service.http.impl.service;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.service.http.impl.service.client.HttpClientConnectionManager;
import org.mule.service.http.impl.service.server.HttpListenerConnectionManager;

public abstract class HttpServiceImplementation implements HttpService, Startable, Stoppable {

  protected final SchedulerService schedulerService;
  private HttpClientConnectionManager clientConnectionManager;
  private HttpListenerConnectionManager listenerConnectionManager;

  public HttpServiceImplementation(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  protected HttpClientConnectionManager createClientConnectionManager() {
    return new HttpClientConnectionManager(schedulerService);
  }

  protected HttpListenerConnectionManager createListenerConnectionManager(SchedulerService schedulerService) {
    return new HttpListenerConnectionManager(schedulerService, SchedulerConfig.config());
  }

  @Override
  public void start() {
    clientConnectionManager = createClientConnectionManager();
    listenerConnectionManager = createListenerConnectionManager(schedulerService);
  }

  @Override
  public void stop() {
    clientConnectionManager = null;
    listenerConnectionManager = null;
  }

  @Override
  public HttpClientFactory getClientFactory() {
    return configuration -> clientConnectionManager.create(configuration, SchedulerConfig.config());
  }

  public HttpListenerConnectionManager getListenerConnectionManager() {
    return listenerConnectionManager;
  }
}
