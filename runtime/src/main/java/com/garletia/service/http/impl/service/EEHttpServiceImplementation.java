/*
 * Extends the base HTTP service so that its factory hooks return EE variants. Client connection
 * managers build name-resolving Grizzly clients, listener connection managers get a default
 * scheduler configuration, and WebSocket broadcasting uses a Grizzly broadcaster.
 */
package com.garletia.service.http.impl.service;

import com.garletia.service.http.impl.service.client.EEHttpClientConnectionManager;
import com.garletia.service.http.impl.service.server.EEHttpListenerConnectionManager;
import com.garletia.service.http.impl.service.ws.GrizzlyWebSocketBroadcaster;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;
import org.mule.service.http.impl.service.HttpServiceImplementation;
import org.mule.service.http.impl.service.client.HttpClientConnectionManager;
import org.mule.service.http.impl.service.server.HttpListenerConnectionManager;

public class EEHttpServiceImplementation extends HttpServiceImplementation {

  public EEHttpServiceImplementation(SchedulerService schedulerService) {
    super(schedulerService);
  }

  @Override
  protected HttpClientConnectionManager createClientConnectionManager() {
    // This hook takes no parameter, so it uses the inherited schedulerService field that the super
    // constructor stores.
    return new EEHttpClientConnectionManager(schedulerService);
  }

  @Override
  protected HttpListenerConnectionManager createListenerConnectionManager(SchedulerService schedulerService) {
    // The scheduler service passed in is used as given. The scheduler configuration is the default
    // from SchedulerConfig.config(), with nothing customized here.
    return new EEHttpListenerConnectionManager(schedulerService, SchedulerConfig.config());
  }

  @Override
  public WebSocketBroadcaster newWebSocketBroadcaster() {
    return new GrizzlyWebSocketBroadcaster();
  }

  @Override
  public String getName() {
    return "HTTP EE Service";
  }
}
