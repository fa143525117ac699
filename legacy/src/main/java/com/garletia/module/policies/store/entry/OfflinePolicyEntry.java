/*
 * Wraps one offline policy definition as a cache entry whose key is the policy's name.
 */
package com.garletia.module.policies.store.entry;

import com.garletia.module.policies.PolicyDefinition;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Entry holding a single offline policy definition, keyed by the policy name.
 */
public class OfflinePolicyEntry implements PolicyDefinitionEntry {

  private final PolicyDefinition policyDefinition;

  public OfflinePolicyEntry(PolicyDefinition policyDefinition) {
    // The constructor rejects null and online definitions, so every instance holds exactly one
    // offline definition.
    if (policyDefinition == null) {
      throw new IllegalArgumentException("policyDefinition cannot be null");
    }
    if (policyDefinition.isOnline()) {
      throw new IllegalArgumentException("policyDefinition cannot be online");
    }
    this.policyDefinition = policyDefinition;
  }

  @Override
  public List<PolicyDefinition> getPolicyDefinitions() {
    // A new single-element immutable list on each call.
    return Collections.singletonList(policyDefinition);
  }

  @Override
  public boolean isOnline() {
    return false;
  }

  @Override
  public Serializable getKey() {
    // A String key, so removeOfflinePolicy(name) finds this entry in the cache map.
    return policyDefinition.getName();
  }

  @Override
  public boolean allValid() {
    return policyDefinition.isValid();
  }

  @Override
  public String getPolicyNames() {
    return policyDefinition.getName();
  }

  /**
   * There is no equals override, so two entries are equal only when they are the same object.
   */
  @Override
  public String toString() {
    return "OfflinePolicyEntry{" +
        "policy=" + policyDefinition.getName() +
        '}';
  }
}
