package com.garletia.mule.runtime.gw.policies;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.encryption.filter.IdentityManagementFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a copy of a policy definition with some of its values changed; the original is left as it is. The copy is
 * offline when the original is.
 */
public class PolicyDefinitionBuilder {

  private static final IdentityManagementFilter IDENTITY_MANAGEMENT_FILTER = new IdentityManagementFilter();

  private final String id;
  private final String version;
  private final PolicyTemplateKey templateKey;
  private final List<HttpResourcePointcut> httpResourcePointcuts;
  private final boolean online;
  private final String configurationVersion;
  private final Map<String, Object> configuration;
  private List<ApiKey> apiKeys;
  private int order;

  public PolicyDefinitionBuilder(PolicyDefinition definition) {
    this.id = definition.getId();
    this.version = definition.getVersion();
    this.templateKey = definition.getTemplateKey();
    // Pointcut and key lists are shared with the original. The configuration map is copied, so
    // removing keys here leaves the original untouched.
    this.httpResourcePointcuts = definition.getHttpResourcePointcuts();
    this.online = definition.isOnline();
    this.apiKeys = definition.getApiKeys();
    this.order = definition.getOrder();
    PolicyConfiguration configurationData = definition.getConfigurationData();
    this.configuration = configurationData == null ? new HashMap<>() : new HashMap<>(configurationData.getConfiguration());
    // A version computed from the configuration's hash is not kept, so the copy computes its own from its configuration.
    String givenVersion = configurationData == null ? null : configurationData.getConfigurationVersion();
    // For example, a configuration hashing to 12345 with version "12345" gives null, while a
    // version "v2" is kept.
    this.configurationVersion =
        givenVersion != null && givenVersion.equals(String.valueOf(configurationData.getConfiguration().hashCode())) ? null
            : givenVersion;
  }

  /**
   * True when the definition's configuration holds any identity-management property.
   */
  public static boolean hasIdentityManagementProperties(PolicyDefinition definition) {
    // False when the definition has no configuration.
    return definition.getConfigurationData() != null
        && definition.getConfigurationData().getConfiguration().keySet().stream().anyMatch(IDENTITY_MANAGEMENT_FILTER);
  }

  public PolicyDefinitionBuilder apiKey(ApiKey apiKey) {
    // Replaces all the original's keys with this single one.
    this.apiKeys = Collections.singletonList(apiKey);
    return this;
  }

  public PolicyDefinitionBuilder order(int order) {
    this.order = order;
    return this;
  }

  public PolicyDefinitionBuilder noIdentityManagement() {
    configuration.keySet().removeIf(IDENTITY_MANAGEMENT_FILTER);
    return this;
  }

  /**
   * Each call builds a new definition from the same state. PolicyDefinition's checks run here, so
   * an order below 1 fails at build, not when it is set.
   */
  public PolicyDefinition build() {
    PolicyConfiguration configurationData = new PolicyConfiguration(configuration, configurationVersion);
    return online
        ? new PolicyDefinition(id, version, templateKey, apiKeys, httpResourcePointcuts, order, configurationData)
        : new OfflinePolicyDefinition(id, templateKey, apiKeys, httpResourcePointcuts, order, configurationData);
  }
}
