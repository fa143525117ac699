package com.garletia.mule.runtime.gw.api.events.collector.service;

/**
 * The events collector service under the name its provider registers it; the members are those of
 * {@link com.garletia.mule.runtime.gw.api.service.EventsCollectorService}, the name analytics
 * injects, so one service serves both.
 */
public interface EventsCollectorService extends com.garletia.mule.runtime.gw.api.service.EventsCollectorService {

}
