/*
 * Keeps policy violations and their extra data in memory, in two separate maps keyed by event id.
 * Callers store entries with the add methods, read them with the get methods and take them out
 * with the remove methods. An entry stays until the matching remove call.
 */
package com.garletia.mule.gateway.events.collector.service;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultEventsCollectorService implements EventsCollectorService {

  /**
   * These concurrent maps let threads add and remove entries at the same time. They reject null
   * ids and values with a NullPointerException.
   */
  private final Map<String, PolicyViolation> violations = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Object>> violationExtraData = new ConcurrentHashMap<>();

  public String getName() {
    return "EventsCollectorService";
  }

  @Override
  public void addPolicyViolation(String eventId, PolicyViolation violation) {
    // A second put for the same event id replaces the earlier entry.
    this.violations.put(eventId, violation);
  }

  @Override
  public void addExtraViolationData(String eventId, Map<String, Object> data) {
    this.violationExtraData.put(eventId, data);
  }

  @Override
  public Optional<PolicyViolation> getPolicyViolation(String eventId) {
    // Returns empty when nothing is stored for the id.
    return Optional.ofNullable(violations.get(eventId));
  }

  @Override
  public Optional<Map<String, Object>> getExtraViolationData(String eventId) {
    return Optional.ofNullable(violationExtraData.get(eventId));
  }

  @Override
  public Optional<PolicyViolation> removePolicyViolation(String eventId) {
    // Returns what the map held, so a read and a removal take one call.
    return Optional.ofNullable(violations.remove(eventId));
  }

  @Override
  public Optional<Map<String, Object>> removeExtraViolationData(String eventId) {
    return Optional.ofNullable(violationExtraData.remove(eventId));
  }
}
