package com.garletia.mule.runtime.gw.analytics.notification;

import com.garletia.mule.runtime.gw.api.client.Client;

import java.util.Optional;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.EnrichedServerNotification;
import org.mule.runtime.core.api.construct.Flow;

/**
 * Reads from an app's notifications what analytics keys and looks up by: the event id, the flow
 * the notification came from, and the client the policies identified.
 */
public class EnrichedServerNotificationExtractor {

  /**
   * Event ids are cut to this length, as the policy notification listener does, so a request and
   * the policies applied to it share one id.
   */
  static final int EVENT_ID_LENGTH = 38;
  /** Event variables in which the client id enforcement keeps the identified client. */
  static final String CLIENT_ID_VARIABLE = "clientId";
  static final String CLIENT_NAME_VARIABLE = "clientName";

  private final ConfigurationComponentLocator componentLocator;

  public EnrichedServerNotificationExtractor(ConfigurationComponentLocator componentLocator) {
    this.componentLocator = componentLocator;
  }

  public String eventId(EnrichedServerNotification notification) {
    String id = notification.getEvent().getContext().getId();
    // For example, an id of 50 characters keeps its first 38, and shorter ids are kept whole.
    return id.length() > EVENT_ID_LENGTH ? id.substring(0, EVENT_ID_LENGTH) : id;
  }

  public Flow flow(EnrichedServerNotification notification) {
    // This is null when the root container is not found or is not a Flow.
    return componentLocator.find(notification.getComponent().getRootContainerLocation())
        .filter(Flow.class::isInstance)
        .map(Flow.class::cast)
        .orElse(null);
  }

  public Optional<Client> client(EnrichedServerNotification notification) {
    Event event = notification.getEvent();
    // Null variables, or a clientId that is absent or null, give empty.
    TypedValue<?> clientId = event.getVariables() == null ? null : event.getVariables().get(CLIENT_ID_VARIABLE);
    if (clientId == null || clientId.getValue() == null) {
      return Optional.empty();
    }
    TypedValue<?> clientName = event.getVariables().get(CLIENT_NAME_VARIABLE);
    // The id is turned into text, so an Integer 7 becomes "7". The name is null when unset.
    return Optional.of(Client.builder()
        .withId(String.valueOf(clientId.getValue()))
        .withName(clientName == null || clientName.getValue() == null ? null : String.valueOf(clientName.getValue()))
        .build());
  }
}
