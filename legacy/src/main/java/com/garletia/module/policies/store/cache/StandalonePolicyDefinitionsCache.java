/*
 * Keeps policy definition entries in an in-process map owned by this instance.
 */
package com.garletia.module.policies.store.cache;

import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class StandalonePolicyDefinitionsCache extends AbstractPolicyDefinitionsCache {

  /**
   * Plain HashMap with no locking, created once and returned by every getMap() call.
   */
  private Map<Serializable, PolicyDefinitionEntry> policyDefinitionEntries = new HashMap<>();

  @Override
  public Map<Serializable, PolicyDefinitionEntry> getMap() {
    return policyDefinitionEntries;
  }
}
