package com.garletia.mule.runtime.gw.api.service;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import java.util.Optional;

import org.mule.runtime.api.service.Service;

/**
 * The events collector under the name the gateway's analytics inject.
 */
public interface EventsCollectorService extends Service {

  /**
   * Only these two; the collector's fuller interface extends this one.
   */
  void addPolicyViolation(String eventId, PolicyViolation violation);

  Optional<PolicyViolation> removePolicyViolation(String eventId);
}
