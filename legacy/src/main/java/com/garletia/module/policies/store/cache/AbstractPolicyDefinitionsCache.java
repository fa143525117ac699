/*
 * Keeps policy definition entries in a map supplied by a subclass, keyed by each entry's own key,
 * and answers name lookups by scanning every entry's definitions. All reads and writes go through
 * getMap(), so the subclass alone decides where entries live.
 */
package com.garletia.module.policies.store.cache;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public abstract class AbstractPolicyDefinitionsCache implements PolicyDefinitionsCache {

  /**
   * Must return the same live map on every call, because upsert and the remove methods change it
   * in place.
   */
  public abstract Map<Serializable, PolicyDefinitionEntry> getMap();

  @Override
  public Collection<PolicyDefinitionEntry> getAll() {
    // Copies the values into a new set, so callers can't change the cache through it; entries
    // equal by equals() collapse to one.
    return new HashSet<>(getMap().values());
  }

  @Override
  public PolicyDefinitionEntry get(Serializable key) {
    return getMap().get(key);
  }

  @Override
  public void upsert(PolicyDefinitionEntry policyDefinitionEntry) {
    getMap().put(policyDefinitionEntry.getKey(), policyDefinitionEntry);
  }

  @Override
  public PolicyDefinition getPolicyDefinition(String policyName) {
    // Linear scan over all entries; if two entries hold the same name, map iteration order picks
    // which is returned, and a null policyName throws NullPointerException.
    for (PolicyDefinitionEntry policyDefinitionEntry : getMap().values()) {
      for (PolicyDefinition policyDefinition : policyDefinitionEntry.getPolicyDefinitions()) {
        if (policyName.equals(policyDefinition.getName())) {
          return policyDefinition;
        }
      }
    }
    return null;
  }

  @Override
  public boolean containsPolicyDefinition(final String policyName) {
    for (PolicyDefinitionEntry policyDefinitionEntry : getMap().values()) {
      // With the null default, find returns null instead of throwing when no definition in this
      // entry has the name.
      final PolicyDefinition match = Iterables.find(policyDefinitionEntry.getPolicyDefinitions(), new Predicate<PolicyDefinition>() {
        @Override
        public boolean apply(PolicyDefinition input) {
          return policyName.equals(input.getName());
        }
      }, null);
      if (match != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean containsKey(Serializable key) {
    return getMap().containsKey(key);
  }

  @Override
  public void removeOfflinePolicy(String policyName) {
    // Works because offline entries use the policy name as their key; an API entry is never
    // matched by a name.
    getMap().remove(policyName);
  }

  @Override
  public void removeApi(ApiKey apiKey) {
    // Removes only the entry stored under this ApiKey.
    getMap().remove(apiKey);
  }
}
