package com.garletia.mule.runtime.gw.analytics.model;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.client.Client;

import java.util.OptionalLong;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.Notification.Action;

/**
 * The response half of building an analytics event: started on the request, completed here when
 * the response goes out.
 */
public interface AnalyticsEventBuilder {

  AnalyticsEventBuilder withResponse(OptionalLong payloadLength, TypedValue<Object> attributes, Action action);

  AnalyticsEventBuilder withRepliedTimestamp(long timestamp);

  AnalyticsEventBuilder withClient(Client client);

  /**
   * In the HTTP builder, a violation set here makes the built event "blocked".
   */
  AnalyticsEventBuilder withPolicyViolation(PolicyViolation policyViolation);

  /**
   * Whether the request came in from outside through an edge (a proxy or load balancer in front of
   * the runtime), seen from its forwarding header.
   */
  boolean isEdgeRequest();

  String getApiDescription();

  /**
   * This is called last, after the response parts are set. The HTTP builder returns its own event
   * object.
   */
  AnalyticsHttpEvent build();
}
