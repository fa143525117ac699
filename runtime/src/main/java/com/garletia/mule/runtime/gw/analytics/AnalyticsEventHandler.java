/*
 * Turns each pair of request and response notifications for a tracked API into one analytics HTTP
 * event. startEvent resolves the API from the notification's flow, and for high-density proxy
 * implementations from a service header; it then keeps a builder under the event id joined to the
 * flow name. finishEvent removes that builder, adds the response data, the client and any policy
 * violation left in the events collector by markPolicyViolation, and passes the built event to
 * dispatchEvent. Builders sit in a concurrent map because several threads can use the same
 * handler. dispatchEvent is the point subclasses override to change delivery.
 */
package com.garletia.mule.runtime.gw.analytics;

import com.garletia.mule.runtime.gw.analytics.feedbackloop.FeedbackLoopDDOSHeaderInjector;
import com.garletia.mule.runtime.gw.analytics.model.AnalyticsEventBuilder;
import com.garletia.mule.runtime.gw.analytics.model.AnalyticsHttpEventBuilder;
import com.garletia.mule.runtime.gw.analytics.model.HttpRequestAttributes;
import com.garletia.mule.runtime.gw.analytics.model.HttpRequestAttributesFactory;
import com.garletia.mule.runtime.gw.analytics.notification.EnrichedServerNotificationExtractor;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolationOutcome;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.config.HighDensityProxyConfiguration;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.construct.Flow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that processes notifications and builds and dispatches Analytics Events
 */
public class AnalyticsEventHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsEventHandler.class);

  final ApiService apiService;
  private final ApiPlatformClient restClient;
  private final AnalyticsEventDispatcher eventDispatcher;
  private final EnrichedServerNotificationExtractor extractor;
  /**
   * Keys look like "abc-proxy" for event id "abc" in flow "proxy"; see key().
   */
  private final Map<String, AnalyticsEventBuilder> eventBuilders = new ConcurrentHashMap<>();
  private final EventsCollectorService eventsCollectorService;
  private final FeedbackLoopDDOSHeaderInjector headerInjector = new FeedbackLoopDDOSHeaderInjector();
  private final HttpRequestAttributesFactory httpRequestAttributesFactory = new HttpRequestAttributesFactory();
  private final HighDensityProxyConfiguration hdpConfiguration = new HighDensityProxyConfiguration();

  public AnalyticsEventHandler(ApiService apiService, EnrichedServerNotificationExtractor extractor, AnalyticsEventDispatcher eventDispatcher,
                               ApiPlatformClient restClient, EventsCollectorService eventsCollectorService) {
    this.apiService = apiService;
    this.extractor = extractor;
    this.eventDispatcher = eventDispatcher;
    this.restClient = restClient;
    this.eventsCollectorService = eventsCollectorService;
  }

  public void startEvent(EnrichedServerNotification notification) {
    if (!eventBuilders.containsKey(this.extractor.eventId(notification))) {
      Flow flow = extractor.flow(notification);
      final Optional<Api> api = findApi(flow, notification);
      // An unknown or untracked API gets no builder, so the matching finishEvent finds nothing and
      // no event is dispatched.
      if (api.isPresent() && api.get().getTrackingInfo().isTracked()) {
        LOGGER.debug("Processing Message Received Notification for '{}'", api.get().getKey());
        // Captures everything known at request time: id, API, organisation id from the client,
        // received timestamp and request attributes.
        final AnalyticsHttpEventBuilder builder = new AnalyticsHttpEventBuilder().withId(extractor.eventId(notification))
            .withApi(api.get())
            .withOrgId(this.restClient.getOrgId())
            .withReceivedTimestamp(notification.getTimestamp())
            .withRequestAttributes(notification.getEvent().getMessage().getAttributes());
        eventBuilders.put(key(notification, flow), builder);
      }
    }
  }

  Optional<Api> findApi(Flow flow, EnrichedServerNotification notification) {

    // The first lookup uses the flow's Mule context id and flow name.
    Optional<Api> api = this.apiService.find(flow.getMuleContext().getId(), flow.getName());

    // For a high-density proxy, the flow-level API is replaced by the API registered for the
    // requested service, which may be empty.
    if (api.isPresent() && api.get().getImplementation().isHdp()) {
      // We must look for HDP provisioned service
      api = findHdpApi(api.get().getImplementation(), notification);
    }

    return api;
  }

  private Optional<Api> findHdpApi(ApiImplementation apiImplementation, EnrichedServerNotification notification) {

    final TypedValue<Object> attributes = notification.getEvent().getMessage().getAttributes();

    // Headers are present only when the message attributes convert to HTTP request attributes.
    final Optional<MultiMap<String, String>> headers =
        httpRequestAttributesFactory.from(attributes).map(HttpRequestAttributes::getHeaders);

    final String serviceHeader = hdpConfiguration.getHdpServiceHeader();

    if (headers.isPresent() && headers.get().containsKey(serviceHeader)) {

      final String service = headers.get().get(serviceHeader);

      // The header key can be present and still map to a null value, which falls through to the
      // warning below.
      if (service != null) {

        // The service is matched within the implementation's artifact and flow; an empty result is
        // still returned, after a warning.
        final Optional<Api> hdpApi = this.apiService.find(apiImplementation.getArtifactName(), apiImplementation.getFlow().getName(), () -> service);

        if (!hdpApi.isPresent()) {
          LOGGER.warn("HDP Application {} has No API registered for service {}", apiImplementation.getArtifactName(), service);
        }
        return hdpApi;
      }
    }

    // Reached when there are no HTTP headers, no service header, or a null header value.
    LOGGER.warn("HDP Application {} hit with no service identifier", apiImplementation.getArtifactName());

    return Optional.empty();
  }

  public void finishEvent(EnrichedServerNotification notification) {

    // remove makes each builder produce at most one event; with no stored builder the response is
    // ignored.
    final AnalyticsEventBuilder eventBuilder = eventBuilders.remove(key(notification, extractor.flow(notification)));

    if (eventBuilder != null) {
      LOGGER.debug("Processing Message Response Notification for '{}'", eventBuilder.getApiDescription());
      // The byte length can be empty when the payload's size is unknown.
      final OptionalLong payloadLength = notification.getEvent().getMessage().getPayload().getByteLength();
      final TypedValue<Object> attributes = notification.getEvent().getMessage().getAttributes();
      eventBuilder.withResponse(payloadLength, attributes, notification.getAction())
          .withRepliedTimestamp(notification.getTimestamp());
      extractor.client(notification).ifPresent(eventBuilder::withClient);
      // removePolicyViolation takes the violation out of the collector, so it is attached to this
      // event only.
      this.eventsCollectorService.removePolicyViolation(extractor.eventId(notification))
          .ifPresent(policyViolation -> {
            eventBuilder.withPolicyViolation(policyViolation);
            // The DDOS feedback header goes into the response attributes only for edge requests.
            if (eventBuilder.isEdgeRequest()) {
              this.headerInjector.injectHeader(attributes.getValue(), policyViolation);
            }
          });
      // The raw attributes are passed along for overriding dispatchers; this class's dispatchEvent
      // ignores them.
      this.dispatchEvent(eventBuilder.build(), attributes.getValue());
    }
  }

  /**
   * Leaves the violation of a policy that rejected the request in the events collector, where
   * finishEvent takes it when the response goes out.
   */
  public void markPolicyViolation(String eventId, String policyId, String policyName) {
    this.eventsCollectorService.addPolicyViolation(eventId, PolicyViolation.builder()
        .withPolicyId(policyId)
        .withPolicyName(policyName)
        .withOutcome(PolicyViolationOutcome.VIOLATION)
        .build());
  }

  /**
   * Package-private override point; here the event goes only to the dispatcher, and the attributes
   * are untouched.
   */
  void dispatchEvent(AnalyticsHttpEvent event, Object attributes) {
    // Default implementation does NO FORWARD HEADERS
    this.eventDispatcher.dispatch(event);
  }

  private String key(EnrichedServerNotification notification, Flow flow) {
    return extractor.eventId(notification) + "-" + flow.getName();
  }
}
