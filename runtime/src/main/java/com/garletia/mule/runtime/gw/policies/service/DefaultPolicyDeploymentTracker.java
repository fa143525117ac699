/*
 * Keeps an in-memory record of the latest deployment status of each policy per API, and forwards
 * deploy and remove events to registered listeners. Statuses live in a two-level map keyed by API
 * key and then by policy definition id. Redeploying the same policy id for an API therefore
 * replaces its previous status. Queries read from the same map. Dropping a whole API clears its
 * entry without notifying listeners.
 */
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class DefaultPolicyDeploymentTracker implements PolicyDeploymentTracker {

  private List<PolicyDeploymentListener> listeners = new LinkedList<>();
  /**
   * Inner maps are created lazily by policyDeployed and disappear only through apiRemoved;
   * removing an API's last policy leaves an empty inner map behind.
   */
  private Map<ApiKey,Map<String,PolicyDeploymentStatus>> policies = new HashMap<>();

  @Override
  public List<PolicyDefinition> apiRemoved(ApiKey apiKey) {
    // Returns the latest definitions of the removed statuses; an unknown API gives an immutable
    // empty list.
    return policies.containsKey(apiKey) ?
        policies.remove(apiKey).values().stream()
            .map(PolicyDeploymentStatus::getLatestPolicyStatus)
            .map(PolicyDefinitionDeploymentStatus::getPolicyDefinition)
            .collect(Collectors.toList()) :
        Collections.emptyList();
  }

  @Override
  public void addPolicyDeploymentListener(PolicyDeploymentListener listener) {
    listeners.add(listener);
  }

  @Override
  public void policyRemoved(ApiKey apiKey, String policyId) {
    // Listeners hear of a removal only when a status was actually stored; an unknown API or policy
    // id does nothing.
    Optional.ofNullable(policies.getOrDefault(apiKey, Collections.emptyMap()).remove(policyId))
        .ifPresent((status) -> listeners.forEach(listener -> listener.policyRemoved(apiKey, status)));
  }

  @Override
  public void policyDeployed(ApiKey apiKey, PolicyDeploymentStatus policyDeploymentStatus) {
    policies.putIfAbsent(apiKey, new HashMap<>());
    policies.get(apiKey).put(policyDeploymentStatus.getLatestPolicyStatus().getPolicyDefinition().getId(), policyDeploymentStatus);
    listeners.forEach(listener -> listener.policyDeployed(apiKey, policyDeploymentStatus));

  }

  @Override
  public Optional<PolicyDeploymentStatus> policyStatus(ApiKey apiKey, String policyId) {
    return Optional.ofNullable(policies.getOrDefault(apiKey, Collections.emptyMap()).get(policyId));
  }

  @Override
  public List<PolicyDeploymentStatus> onlinePolicyStatuses(ApiKey apiKey) {
    return policies.getOrDefault(apiKey, Collections.emptyMap())
        .values()
        .stream()
        .filter(status -> status.getLatestPolicyStatus().getPolicyDefinition().isOnline())
        .collect(Collectors.toList());
  }

  @Override
  public List<PolicyDeploymentStatus> policyStatuses(ApiKey apiKey) {
    return new ArrayList<>(policies.getOrDefault(apiKey, Collections.emptyMap()).values());
  }

  @Override
  public Optional<PolicyDefinition> findById(String policyId) {
    // Scans every API, so when the same id is deployed to several APIs, which definition is
    // returned depends on HashMap iteration order.
    return policies.values()
        .stream()
        .flatMap(policies -> policies.values().stream())
        .map(PolicyDeploymentStatus::getLatestPolicyStatus)
        .map(PolicyDefinitionDeploymentStatus::getPolicyDefinition)
        .filter(policyDefinition -> policyDefinition.getId().equals(policyId))
        .findFirst();
  }

  @Override
  public boolean policyHasDeployments(String policyId) {

    return policies.values()
        .stream()
        .flatMap(policies -> policies.values().stream())
        .map(PolicyDeploymentStatus::getLatestPolicyStatus)
        .anyMatch(policyStatus -> policyStatus.getPolicyDefinition().getId().equals(policyId));
  }
}
