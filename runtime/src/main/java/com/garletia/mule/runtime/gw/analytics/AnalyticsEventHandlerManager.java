/*
 * Builds and tracks one analytics event handler per application name. create chooses the
 * service-mesh handler, which has no dispatcher, or the default handler, which dispatches through
 * the cache manager. Each handler gets its own extractor bound to that application's component
 * locator. Handlers are kept in a plain HashMap, so creating one under an existing name replaces
 * the old one, and get returns null for an unknown name.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.notification.EnrichedServerNotificationExtractor;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;

public class AnalyticsEventHandlerManager {

  private final ApiService apiService;
  private final AnalyticsEventCacheManager cacheManager;
  private final ApiPlatformClient restClient;
  /**
   * Unboxed in create, so it must be non-null there.
   */
  private Boolean serviceMesh;
  private final Map<String, AnalyticsEventHandler> handlers;
  private EventsCollectorService eventsCollectorService;

  public AnalyticsEventHandlerManager(ApiService apiService,
                                      AnalyticsEventCacheManager cacheManager,
                                      ApiPlatformClient restClient,
                                      EventsCollectorService eventsCollectorService,
                                      Boolean serviceMesh) {
    this.apiService = apiService;
    this.cacheManager = cacheManager;
    this.restClient = restClient;
    this.serviceMesh = serviceMesh;
    this.handlers = new HashMap<>();
    this.eventsCollectorService = eventsCollectorService;
  }

  public AnalyticsEventHandler create(String appName, ConfigurationComponentLocator componentLocator) {
    final EnrichedServerNotificationExtractor extractor = new EnrichedServerNotificationExtractor(componentLocator);
    AnalyticsEventHandler handler;
    if (serviceMesh) {
      handler = new AnalyticsServiceMeshEventHandler(apiService, extractor, this.restClient, this.eventsCollectorService);
    } else {
      // Each default handler gets its own dispatcher, but all of them share the same cache
      // manager.
      handler = new AnalyticsEventHandler(apiService, extractor, new AnalyticsEventDispatcher(cacheManager), this.restClient, this.eventsCollectorService);
    }
    // Stored before returning so undeployment can remove it by the same application name.
    handlers.put(appName, handler);

    return handler;
  }

  public AnalyticsEventHandler get(String appName) {
    return handlers.get(appName);
  }

  public void remove(String appName) {
    handlers.remove(appName);
  }

}
