/*
 * Describes one policy applied to one or more APIs: its id, template, order, HTTP resource
 * pointcuts and configuration. The main constructor checks its arguments, and the other two fill
 * it in from a single key or from an existing definition with new configuration. Names and
 * parametrization ids are built from the template asset id, the policy id and the application and
 * flow names. Equality compares configuration by version string rather than by content.
 */
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.mule.runtime.api.util.Preconditions;

/**
 * The definition of a policy which know is the list of APIs were it is used
 */
public class PolicyDefinition implements Serializable {

  private static final long serialVersionUID = -7925996663904618454L;

  private final String id;
  /**
   * Transient, so it is null after deserialization; it also takes no part in equals or hashCode.
   */
  private final transient String version;
  private final List<ApiKey> apiKeys;
  private final int order;
  private final PolicyTemplateKey templateKey;
  private final List<HttpResourcePointcut> httpResourcePointcuts;
  private final PolicyConfiguration configurationData;

  public PolicyDefinition(String id, String version, PolicyTemplateKey templateKey, ApiKey apiKey, List<HttpResourcePointcut> httpResourcePointcuts, int order, PolicyConfiguration configurationData) {
    // Wraps the key in an immutable single-element list.
    this(id, version, templateKey, Collections.singletonList(apiKey), httpResourcePointcuts, order, configurationData);
  }

  public PolicyDefinition(final PolicyDefinition policyDefinition, final PolicyConfiguration configurationData) {
    // Keeps every field of the given definition, including its version, and swaps only the
    // configuration.
    this(policyDefinition.getId(), policyDefinition.getVersion(), policyDefinition.getTemplateKey(), policyDefinition.getApiKeys(), policyDefinition.getHttpResourcePointcuts(), policyDefinition.getOrder(),
            configurationData);
  }

  public PolicyDefinition(String id, String version, PolicyTemplateKey templateKey, List<ApiKey> apiKeys, List<HttpResourcePointcut> httpResourcePointcuts, int order, PolicyConfiguration configurationData) {
    Objects.requireNonNull(id, "Policy ID can not be null");
    Objects.requireNonNull(templateKey, "Policy Template can not be null");
    // Order must be at least 1, so zero or a negative value fails.
    Preconditions.checkArgument(order > 0, "Policy needs to have an order");
    // Rejects both a null and an empty key list.
    Preconditions.checkArgument(apiKeys != null && !apiKeys.isEmpty(), "API Key of a policy can not be null");
    this.id = id;
    this.version = version;
    this.templateKey = templateKey;
    // The list is stored as given, not copied.
    this.apiKeys = apiKeys;
    // A null pointcut list becomes an empty mutable list, so the getter never returns null.
    this.httpResourcePointcuts = httpResourcePointcuts !=null ? httpResourcePointcuts : new ArrayList<>();
    this.order = order;
    this.configurationData = configurationData;
  }

  public String getName() {
    // For asset id "rate-limiting" and id "123" this gives "rate-limiting-123".
    return templateKey.getAssetId() + "-" + id;
  }

  public boolean isOnline() {
    return true;
  }

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

  public String getParametrizationId(ApiImplementation implementation) {
    // With artifact "app" and flow "main", the example above gives "rate-limiting-123 @ app-main";
    // the legacy form below gives "rate-limiting-123-main".
    return getName() + " @ " + implementation.getArtifactName() + "-" + implementation.getFlow().getName();
  }

  public String getLegacyParametrizationId(ApiImplementation implementation) {
    return getName() + "-" + implementation.getFlow().getName();
  }

  public PolicyTemplateKey getTemplateKey() {
    return templateKey;
  }

  public List<ApiKey> getApiKeys() {
    return apiKeys;
  }

  public Integer getOrder() {
    return order;
  }

  public PolicyConfiguration getConfigurationData() {
    return configurationData;
  }

  public List<HttpResourcePointcut> getHttpResourcePointcuts() { return httpResourcePointcuts; }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PolicyDefinition that = (PolicyDefinition) o;
    if (order != that.order) {
      return false;
    }
    if (!Objects.equals(id, that.id)) {
      return false;
    }
    if (!Objects.equals(apiKeys, that.apiKeys)) {
      return false;
    }
    if (!Objects.equals(templateKey, that.templateKey)) {
      return false;
    }
    if (!Objects.equals(httpResourcePointcuts, that.httpResourcePointcuts)) {
      return false;
    }
    // Configuration counts as equal when the version strings match. With no explicit version,
    // PolicyConfiguration falls back to the hash code of the data map, so maps with equal contents
    // compare equal.
    return this.configurationData.getConfigurationVersion().equals(that.configurationData.getConfigurationVersion());
  }

  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (apiKeys != null ? apiKeys.hashCode() : 0);
    result = 31 * result + order;
    result = 31 * result + (templateKey != null ? templateKey.hashCode() : 0);
    result = 31 * result + (httpResourcePointcuts != null ? httpResourcePointcuts.hashCode() : 0);
    // The configuration version string is hashed as is, matching the comparison in equals.
    result = 31 * result + (this.configurationData != null ?
        Objects.hashCode(this.configurationData.getConfigurationVersion()) : 0);
    return result;
  }

  @Override
  public String toString() {
    return "PolicyDefinition{" +
        "id='" + id + '\'' +
        ", apiKeys=" + apiKeys +
        ", order=" + order +
        ", templateKey=" + templateKey +
        ", httpResourcePointcuts=" + httpResourcePointcuts +
        ", configurationData=" + configurationData +
        '}';
  }
}
