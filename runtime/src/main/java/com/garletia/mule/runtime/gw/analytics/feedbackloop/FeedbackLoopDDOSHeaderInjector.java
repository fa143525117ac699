package com.garletia.mule.runtime.gw.analytics.feedbackloop;

import com.garletia.mule.runtime.gw.analytics.model.HttpAttributesIntrospector;
import com.garletia.mule.runtime.gw.analytics.model.Introspectors;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the edge in front of the runtime that a policy rejected a request, with a header on the
 * response naming the policy, so the edge can hold back clients that keep being rejected.
 */
public class FeedbackLoopDDOSHeaderInjector {

  private static final Logger LOGGER = LoggerFactory.getLogger(FeedbackLoopDDOSHeaderInjector.class);
  public static final String POLICY_VIOLATION_HEADER = "x-policy-violation";

  private final Introspectors<HttpAttributesIntrospector> introspectors = new Introspectors<>(HttpAttributesIntrospector::new);

  /**
   * A failure (attributes of another kind) is logged at debug; the response then goes out
   * without the header.
   */
  public void injectHeader(Object attributes, PolicyViolation policyViolation) {
    try {
      // Null attributes or a class without a headers field throw here and are caught below. A
      // failed class is not cached, so its lookup is tried again on the next call.
      final HttpAttributesIntrospector introspector = introspectors.getFor(attributes.getClass());
      // Puts go to a new case-insensitive map, which then replaces the field value, so the
      // attributes' previous map object is not written to.
      final MultiMap<String, String> headers = new CaseInsensitiveMultiMap(introspector.getHeaders(attributes));
      headers.put(POLICY_VIOLATION_HEADER, policyViolation.getPolicyId());
      introspector.getHeadersField().set(attributes, headers);
    } catch (Exception e) {
      LOGGER.debug("Could not set the policy violation header for the response event.", e);
    }
  }
}
