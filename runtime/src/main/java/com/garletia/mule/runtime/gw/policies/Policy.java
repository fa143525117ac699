package com.garletia.mule.runtime.gw.policies;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;

import java.util.Collections;
import java.util.Map;

/**
 * A policy definition with its template and the template's configuration resolved from the definition, ready to be
 * applied. The config file holds the values kept apart from the resolved template (the encrypted ones).
 */
public class Policy {

  private final PolicyTemplate policyTemplate;
  private final PolicyDefinition policyDefinition;
  private final String resolvedTemplate;
  private final Map<String, Object> configFile;

  /**
   * The empty map from Collections.emptyMap cannot be modified, so callers must not write into the
   * config file of such a policy.
   */
  public Policy(PolicyTemplate policyTemplate, PolicyDefinition policyDefinition, String resolvedTemplate) {
    this(policyTemplate, policyDefinition, resolvedTemplate, Collections.emptyMap());
  }

  /**
   * The config file map is stored as given, not copied.
   */
  public Policy(PolicyTemplate policyTemplate, PolicyDefinition policyDefinition, String resolvedTemplate,
                Map<String, Object> configFile) {
    this.policyTemplate = policyTemplate;
    this.policyDefinition = policyDefinition;
    this.resolvedTemplate = resolvedTemplate;
    this.configFile = configFile;
  }

  public PolicyTemplate getPolicyTemplate() {
    return policyTemplate;
  }

  public PolicyDefinition getPolicyDefinition() {
    return policyDefinition;
  }

  public String getResolvedTemplate() {
    return resolvedTemplate;
  }

  public Map<String, Object> getConfigFile() {
    return configFile;
  }

  /**
   * Taken from the definition, so an offline policy is named by its id alone.
   */
  public String getName() {
    return policyDefinition.getName();
  }

  @Override
  public String toString() {
    return "Policy{" + getName() + "}";
  }
}
