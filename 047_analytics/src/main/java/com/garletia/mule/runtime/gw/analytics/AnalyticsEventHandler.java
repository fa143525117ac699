/*
 * Builds one analytics event per HTTP request by pairing the request-received notification with
 * its response notification through a shared event id. createEvent opens an
 * AnalyticsHttpEventBuilder for flows whose API is found and tracked, and stores it in the
 * concurrent eventBuilders map. markPolicyViolation may then annotate that open builder.
 * finishEvent removes it, adds the response data and hands the built event to the dispatcher.
 * Calls for an id that createEvent never stored, or that finishEvent already removed, do nothing.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.model.AnalyticsEventBuilder;
import com.garletia.mule.runtime.gw.analytics.model.AnalyticsHttpEventBuilder;
import com.garletia.mule.runtime.gw.analytics.notification.EnrichedServerNotificationExtractor;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolationOutcome;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.ApiService;
import com.garletia.mule.runtime.gw.model.Api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.core.api.construct.Flow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsEventHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventHandler.class);

  private final ApiService apiService;
  private final ApiPlatformClient restClient;
  private final AnalyticsEventDispatcher eventDispatcher;
  private final EnrichedServerNotificationExtractor extractor;

  /**
   * Open builders keyed by event id, filled by createEvent and emptied only by finishEvent;
   * concurrent because request, response and policy notifications may arrive on different threads.
   */
  private final Map<String, AnalyticsEventBuilder> eventBuilders = new ConcurrentHashMap<>();

  public AnalyticsEventHandler(ApiService apiService,
                               ConfigurationComponentLocator componentLocator,
                               AnalyticsEventCacheManager cacheManager,
                               ApiPlatformClient restClient) {
    this.apiService = apiService;
    // The dispatcher shares the given cache manager, so finished events land in the caches that
    // manager opened.
    this.eventDispatcher = new AnalyticsEventDispatcher(cacheManager);
    this.restClient = restClient;
    this.extractor = new EnrichedServerNotificationExtractor(componentLocator);
  }

  /**
   * Does nothing for a repeated notification with an id already open, for a flow with no API, and
   * for an API that is not tracked; in those cases later finishEvent and markPolicyViolation calls
   * for that id find no builder.
   */
  public void createEvent(EnrichedServerNotification notification) {
    // if eventBuilders already have an eventBuilder for the same event id, no need to create another one
    if (!eventBuilders.containsKey(extractor.eventId(notification))) {

      Flow flow = extractor.flow(notification);
      Optional<Api> api = apiService.find(flow);

      if (api.isPresent()) {
        if (api.get().getTrackingInfo().isTracked()) {
          LOGGER.debug("Processing Message Received Notification for '{}'", api.get().getKey());

          AnalyticsHttpEventBuilder builder = new AnalyticsHttpEventBuilder()
              .withId(extractor.eventId(notification))
              .withApi(api.get())
              .withOrgId(restClient.getOrgId())
              .withReceivedTimestamp(notification.getTimestamp())
              .withRequestAttributes(notification.getEvent().getMessage().getAttributes());
          // This stored builder is what finishEvent and markPolicyViolation look up by the same
          // id.
          eventBuilders.put(extractor.eventId(notification), builder);
        }
      }
    }
  }

  /**
   * Removal happens before any other work, so a second response notification for the same id finds
   * nothing and cannot dispatch the event twice.
   */
  public void finishEvent(EnrichedServerNotification notification) {
    // remove the event from the map for two reasons:
    // 1. mark it as dispatched
    // 2. avoid memory leaks just in case a response object is never prepared
    AnalyticsEventBuilder eventBuilder = eventBuilders.remove(extractor.eventId(notification));
    if (eventBuilder != null) {
      LOGGER.debug("Processing Message Response Notification for '{}'", eventBuilder.getApiDescription());

      Object payload = notification.getEvent().getMessage().getPayload().getValue();
      TypedValue<Object> attributes = notification.getEvent().getMessage().getAttributes();

      // The response data and replied timestamp come from the response notification, while the
      // received timestamp was set from the request notification in createEvent.
      eventBuilder.withResponse(payload, attributes)
          .withRepliedTimestamp(notification.getTimestamp());

      // The client is attached only when the extractor finds one; otherwise the event is built
      // without it.
      extractor.client(notification).ifPresent(eventBuilder::withClient);

      // The dispatcher routes the built event by whether markPolicyViolation set a violation on
      // it.
      eventDispatcher.dispatch(eventBuilder.build());
    }
  }

  /**
   * Only affects a builder still open, so a violation reported after finishEvent for the same id
   * is silently ignored; the outcome is always VIOLATION.
   */
  public void markPolicyViolation(String eventId, String policyId, String policyName) {
    AnalyticsEventBuilder eventBuilder = eventBuilders.get(eventId);
    if (eventBuilder != null) {
      LOGGER.debug("Processing Policy Violation Notification for '{}'", eventBuilder.getApiDescription());

      PolicyViolation policyViolation = PolicyViolation.builder()
          .withPolicyId(policyId)
          .withPolicyName(policyName)
          .withOutcome(PolicyViolationOutcome.VIOLATION)
          .build();

      eventBuilder.withPolicyViolation(policyViolation);
    }
  }
}
