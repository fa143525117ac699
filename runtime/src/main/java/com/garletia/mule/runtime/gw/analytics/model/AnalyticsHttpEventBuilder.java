package com.garletia.mule.runtime.gw.analytics.model;

import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.util.Optional;
import java.util.OptionalLong;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.Notification.Action;
import org.mule.runtime.api.util.MultiMap;

/**
 * Builds the analytics event of one HTTP request through a tracked API: the API and request parts
 * when the request arrives, the response parts when it is answered.
 */
public class AnalyticsHttpEventBuilder implements AnalyticsEventBuilder {

  static final String FORWARDED_FOR = "x-forwarded-for";
  static final String USER_AGENT = "user-agent";
  static final String CONTENT_LENGTH = "content-length";
  static final String PROCESSED = "processed";
  static final String BLOCKED = "blocked";
  /** Action of the host's notification for a response sent on an error. */
  private static final int MESSAGE_ERROR_RESPONSE = 803;

  private final AnalyticsConfiguration configuration = new AnalyticsConfiguration();
  private final HttpRequestAttributesFactory requestAttributesFactory = new HttpRequestAttributesFactory();
  private final AnalyticsHttpEvent event = new AnalyticsHttpEvent();
  /**
   * This stays false unless request attributes carrying an x-forwarded-for header were read.
   */
  private boolean edgeRequest;

  public AnalyticsHttpEventBuilder withId(String id) {
    event.setId(id);
    return this;
  }

  public AnalyticsHttpEventBuilder withApi(Api api) {
    event.setApiVersionId(api.getKey().id());
    TrackingInfo trackingInfo = api.getTrackingInfo();
    if (trackingInfo != null) {
      Integer legacyId = trackingInfo.getLegacyApiIdentifier();
      // A numeric legacy id is preferred over the asset id. For example, legacy id 42 gives apiId
      // "42".
      event.setApiId(legacyId != null ? String.valueOf(legacyId) : trackingInfo.getAssetId());
      // The Exchange name is used before the asset id, and the product version before the version.
      // Any of these may end up null.
      event.setApiName(trackingInfo.getExchangeAssetName() != null ? trackingInfo.getExchangeAssetName() : trackingInfo.getAssetId());
      event.setApiVersion(trackingInfo.getProductVersion() != null ? trackingInfo.getProductVersion() : trackingInfo.getVersion());
    }
    return this;
  }

  public AnalyticsHttpEventBuilder withOrgId(String orgId) {
    event.setOrgId(orgId);
    return this;
  }

  public AnalyticsHttpEventBuilder withReceivedTimestamp(long timestamp) {
    event.setReceivedTs(timestamp);
    return this;
  }

  public AnalyticsHttpEventBuilder withRequestAttributes(TypedValue<Object> attributes) {
    // Attributes that are not HTTP request attributes leave every request field unset and
    // edgeRequest false.
    requestAttributesFactory.from(attributes).ifPresent(request -> {
      event.setVerb(request.getMethod());
      event.setPath(request.getRequestPath());
      MultiMap<String, String> headers = request.getHeaders();
      String forwardedFor = header(headers, FORWARDED_FOR);
      edgeRequest = forwardedFor != null;
      event.setUserAgent(header(headers, USER_AGENT));
      event.setRequestBytes(length(header(headers, CONTENT_LENGTH)));
      if (configuration.includeClientIp()) {
        // The first entry of a forwarding list is the original client: "c, p1, p2" gives "c".
        // Without the header, the socket address with its port removed is used.
        event.setClientIp(forwardedFor != null ? forwardedFor.split(",")[0].trim() : host(request.getRemoteAddress()));
      }
    });
    return this;
  }

  @Override
  public AnalyticsHttpEventBuilder withResponse(OptionalLong payloadLength, TypedValue<Object> attributes, Action action) {
    Optional<HttpResponseAttributes> response = HttpResponseAttributes.from(attributes);
    if (response.isPresent()) {
      event.setStatusCode(response.get().getStatusCode());
    } else if (action != null && action.getActionId() == MESSAGE_ERROR_RESPONSE) {
      event.setStatusCode(500);
    }
    // A null or empty length leaves the response size unset, whereas a missing request length is
    // recorded as -1.
    if (payloadLength != null && payloadLength.isPresent()) {
      event.setResponseBytes(payloadLength.getAsLong());
    }
    return this;
  }

  @Override
  public AnalyticsHttpEventBuilder withRepliedTimestamp(long timestamp) {
    event.setRepliedTs(timestamp);
    return this;
  }

  @Override
  public AnalyticsHttpEventBuilder withClient(Client client) {
    event.setClientId(client.id());
    event.setClientName(client.name());
    return this;
  }

  @Override
  public AnalyticsHttpEventBuilder withPolicyViolation(PolicyViolation policyViolation) {
    event.setPolicyViolation(policyViolation);
    return this;
  }

  @Override
  public boolean isEdgeRequest() {
    return edgeRequest;
  }

  @Override
  public String getApiDescription() {
    // For example, name Orders, version v1 and version id 7 give "Orders v1 (7)". Unset parts
    // print as "null".
    return event.getApiName() + " " + event.getApiVersion() + " (" + event.getApiVersionId() + ")";
  }

  @Override
  public AnalyticsHttpEvent build() {
    // The disposition is decided here, so a violation set after build is not reflected in it.
    event.setRequestDisposition(event.getPolicyViolation() != null ? BLOCKED : PROCESSED);
    return event;
  }

  private static String header(MultiMap<String, String> headers, String name) {
    if (headers == null) {
      return null;
    }
    // Names are compared ignoring case, and the first match wins, whether or not the map itself
    // ignores case.
    for (String key : headers.keySet()) {
      if (key.equalsIgnoreCase(name)) {
        return headers.get(key);
      }
    }
    return null;
  }

  private static long length(String value) {
    try {
      // A missing or non-numeric content-length gives -1; " 42 " gives 42.
      return value == null ? -1 : Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static String host(String remoteAddress) {
    if (remoteAddress == null) {
      return null;
    }
    String address = remoteAddress.startsWith("/") ? remoteAddress.substring(1) : remoteAddress;
    int port = address.lastIndexOf(':');
    // The port is cut only when the address has exactly one colon: "/h:8080" gives "h". An address
    // with several colons, such as "::1", is kept whole.
    return port > 0 && address.indexOf(':') == port ? address.substring(0, port) : address;
  }
}
