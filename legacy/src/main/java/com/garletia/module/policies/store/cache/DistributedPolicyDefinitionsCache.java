/*
 * Backs the policy definitions cache with a Hazelcast IMap passed in by the caller.
 */
package com.garletia.module.policies.store.cache;

import com.hazelcast.core.IMap;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.io.Serializable;
import java.util.Map;

public class DistributedPolicyDefinitionsCache extends AbstractPolicyDefinitionsCache {

  private IMap<Serializable, PolicyDefinitionEntry> map;

  public DistributedPolicyDefinitionsCache(IMap<Serializable, PolicyDefinitionEntry> map) {
    this.map = map;
  }

  @Override
  public Map<Serializable, PolicyDefinitionEntry> getMap() {
    // Returns the IMap itself, so the base class's puts and removes go to the distributed map.
    return (Map<Serializable, PolicyDefinitionEntry>) map;
  }
}
