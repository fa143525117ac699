/*
 * Service-mesh handler that keeps the inherited event building but, instead of dispatching each
 * event, writes it into the response attributes through a ServiceMeshHeaderInjector. The parent's
 * dispatcher is null, and the override of dispatchEvent is what keeps that dispatcher from ever
 * being called.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.notification.EnrichedServerNotificationExtractor;
import com.garletia.mule.runtime.gw.analytics.servicemesh.ServiceMeshHeaderInjector;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;

/**
 * AnalyticsEventHandler for service mesh deployments.
 */
public class AnalyticsServiceMeshEventHandler extends AnalyticsEventHandler {

  private final ServiceMeshHeaderInjector meshHeaderInjector;

  public AnalyticsServiceMeshEventHandler(ApiService apiService, EnrichedServerNotificationExtractor extractor,
                                          ApiPlatformClient restClient, EventsCollectorService eventsCollectorService) {
    super(apiService, extractor, null, restClient, eventsCollectorService);
    this.meshHeaderInjector = new ServiceMeshHeaderInjector();
  }

  @Override
  void dispatchEvent(AnalyticsHttpEvent event, Object attributes) {
    // Uses the attributes argument that the default handler ignores; this override never uses the
    // dispatcher.
    this.meshHeaderInjector.injectHeader(attributes, event);
  }
}
