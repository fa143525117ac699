/*
 * Remembers one parametrization id per policy and API pair, under a string key built from the
 * policy id, its template key and the API key.
 */
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;

import java.util.HashMap;
import java.util.Map;

public class DefaultPolicyParametrizationIdCache implements PolicyParametrizaionIdCache {

  private Map<String, String> policiesParamsId = new HashMap<>();

  @Override
  public void store(Policy policy, Api api, String parametrizationId) {
    // putIfAbsent keeps the first id stored for a key. A different id is ignored until remove
    // clears the entry, and get returns null for unknown pairs.
    policiesParamsId.putIfAbsent(buildKey(policy.getPolicyDefinition(), api), parametrizationId);
  }

  @Override
  public String get(PolicyDefinition policyDefinition, Api api) {
    return policiesParamsId.get(buildKey(policyDefinition, api));
  }

  @Override
  public void remove(PolicyDefinition policyDefinition, Api api) {
    policiesParamsId.remove(buildKey(policyDefinition, api));
  }

  private String buildKey(PolicyDefinition policyDefinition, Api api) {
    return policyDefinition.getId() + "-" + policyDefinition.getTemplateKey() + "-" + api.getKey();
  }
}
