package com.garletia.mule.runtime.gw.api.events.collector.service;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.service.Service;

/**
 * Runtime service that keeps, per event id, the policy violation of a request and extra data about it until the
 * analytics of that request take them.
 */
public interface EventsCollectorService extends Service, com.garletia.mule.runtime.gw.api.service.EventsCollectorService {

  /**
   * Declared by both extended interfaces, so one implementation serves either injected type.
   */
  void addPolicyViolation(String eventId, PolicyViolation violation);

  void addExtraViolationData(String eventId, Map<String, Object> data);

  /**
   * Reads without taking: the entry stays for a later remove.
   */
  Optional<PolicyViolation> getPolicyViolation(String eventId);

  Optional<Map<String, Object>> getExtraViolationData(String eventId);

  /**
   * Unlike the getter, takes the violation out for the event id.
   */
  Optional<PolicyViolation> removePolicyViolation(String eventId);

  Optional<Map<String, Object>> removeExtraViolationData(String eventId);
}
