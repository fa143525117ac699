/*
 * Contract for a store of policy definition entries, reachable by entry key or by policy name.
 */
package com.garletia.module.policies.store.cache;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.io.Serializable;
import java.util.Collection;

public interface PolicyDefinitionsCache {

  Collection<PolicyDefinitionEntry> getAll();

  PolicyDefinitionEntry get(Serializable key);

  void upsert(PolicyDefinitionEntry policyDefinitionEntry);

  PolicyDefinition getPolicyDefinition(String policyName);

  boolean containsPolicyDefinition(String policyName);

  /**
   * The name is used as an entry key here, unlike getPolicyDefinition, which searches inside
   * entries.
   */
  void removeOfflinePolicy(String policyName);

  void removeApi(ApiKey apiKey);

  /**
   * Checks entry keys only, not policy names.
   */
  boolean containsKey(Serializable key);

}
