package com.garletia.mule.runtime.gw.api.service;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.service.Service;

/**
 * Runtime service where policies leave the violation of a request (by event id) for analytics to
 * pick up when the response is sent.
 */
public interface EventsCollectorService extends Service {

  void addPolicyViolation(String eventId, PolicyViolation violation);

  void addExtraViolationData(String eventId, Map<String, Object> data);

  Optional<PolicyViolation> getPolicyViolation(String eventId);

  Optional<Map<String, Object>> getExtraViolationData(String eventId);

  Optional<PolicyViolation> removePolicyViolation(String eventId);

  Optional<Map<String, Object>> removeExtraViolationData(String eventId);
}
