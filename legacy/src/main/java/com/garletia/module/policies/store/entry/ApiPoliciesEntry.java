/*
 * Groups all policy definitions applied to one API under its ApiKey, always reporting itself as
 * online. The definitions are fixed at construction, so key, names, equality and hash code stay
 * the same for the entry's life.
 */
package com.garletia.module.policies.store.entry;

import com.google.common.collect.ImmutableList;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.PolicyDefinition;

import java.io.Serializable;
import java.util.List;

public class ApiPoliciesEntry implements PolicyDefinitionEntry {

  private final ApiKey apiKey;
  private final List<PolicyDefinition> policyDefinitions;

  public ApiPoliciesEntry(ApiKey apiKey, List<PolicyDefinition> policiyDefinitions) {
    this.apiKey = apiKey;
    // Guava copies the list into an immutable one, so later changes to the caller's list don't
    // reach this entry; null elements make the copy throw.
    this.policyDefinitions = ImmutableList.copyOf(policiyDefinitions);
  }

  @Override
  public List<PolicyDefinition> getPolicyDefinitions() {
    return policyDefinitions;
  }

  @Override
  public boolean isOnline() {
    return true;
  }

  @Override
  public Serializable getKey() {
    // The ApiKey is the map key, which is what removeApi removes by.
    return apiKey;
  }

  @Override
  public boolean allValid() {
    // An empty list has nothing invalid, so it returns true.
    for (PolicyDefinition policyDefinition : policyDefinitions) {
      if (!policyDefinition.isValid()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String getPolicyNames() {
    StringBuilder names = new StringBuilder();
    for (PolicyDefinition policyDefinition : policyDefinitions) {
      names.append(policyDefinition.getName()).append(",");
    }
    // Drops the trailing comma: "a,b," becomes "a,b"; with no definitions the builder is empty and
    // the placeholder is returned.
    if (names.length() > 0) {
      return names.deleteCharAt(names.length() - 1).toString();
    }
    return "<no policies>";
  }

  @Override
  public String toString() {
    StringBuilder policyNamesBuilder = new StringBuilder();
    for (PolicyDefinition policyDefinition : policyDefinitions) {
      policyNamesBuilder.append(policyDefinition.getName()).append(",");
    }
    // Uses "<empty>" as its placeholder, not the "<no policies>" of getPolicyNames.
    String policyNames = "<empty>";
    if (policyNamesBuilder.length() > 0) {
      policyNames = policyNamesBuilder.deleteCharAt(policyNamesBuilder.length() - 1).toString();
    }
    return "ApiPoliciesEntry{" +
        "apiKey=" + apiKey +
        ", policies=" + policyNames +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    ApiPoliciesEntry that = (ApiPoliciesEntry) o;

    // Two entries are equal only if both the key and the ordered definition list match.
    if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) { return false; }
    return policyDefinitions != null ? policyDefinitions.equals(that.policyDefinitions) : that.policyDefinitions == null;

  }

  @Override
  public int hashCode() {
    int result = apiKey != null ? apiKey.hashCode() : 0;
    result = 31 * result + (policyDefinitions != null ? policyDefinitions.hashCode() : 0);
    return result;
  }
}
