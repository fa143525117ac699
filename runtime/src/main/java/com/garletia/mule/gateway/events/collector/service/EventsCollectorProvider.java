/*
 * Registers DefaultEventsCollectorService with the Mule runtime as the implementation of
 * EventsCollectorService.
 */
package com.garletia.mule.gateway.events.collector.service;

import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;

import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;

public class EventsCollectorProvider implements ServiceProvider {

  @Override
  public ServiceDefinition getServiceDefinition() {
    // Each call builds a new instance, so each definition gets its own empty stores.
    return new ServiceDefinition(EventsCollectorService.class, new DefaultEventsCollectorService());
  }
}
