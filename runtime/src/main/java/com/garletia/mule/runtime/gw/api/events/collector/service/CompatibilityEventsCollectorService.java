package com.garletia.mule.runtime.gw.api.events.collector.service;

import com.garletia.mule.gateway.events.collector.service.DefaultEventsCollectorService;

/**
 * The events collector for runtimes whose gateway injects it as {@link com.garletia.mule.runtime.gw.api.service.EventsCollectorService}:
 * one store of violations, reachable under both names.
 */
public class CompatibilityEventsCollectorService extends DefaultEventsCollectorService
    implements com.garletia.mule.runtime.gw.api.service.EventsCollectorService {
}
