package com.garletia.mule.runtime.gw.policies;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.List;

/**
 * A policy definition that does not come from the platform: dropped in the offline policies folder, or made by the
 * runtime itself (the gatekeeper). It has no version.
 */
public class OfflinePolicyDefinition extends PolicyDefinition {

  private static final long serialVersionUID = 1L;

  /**
   * Both constructors pass a null version. This one wraps the single key in a one-element list
   * before the parent's checks.
   */
  public OfflinePolicyDefinition(String id, PolicyTemplateKey templateKey, ApiKey apiKey,
                                 List<HttpResourcePointcut> httpResourcePointcuts, int order,
                                 PolicyConfiguration configurationData) {
    super(id, null, templateKey, apiKey, httpResourcePointcuts, order, configurationData);
  }

  public OfflinePolicyDefinition(String id, PolicyTemplateKey templateKey, List<ApiKey> apiKeys,
                                 List<HttpResourcePointcut> httpResourcePointcuts, int order,
                                 PolicyConfiguration configurationData) {
    super(id, null, templateKey, apiKeys, httpResourcePointcuts, order, configurationData);
  }

  /**
   * An offline definition is named after its id (its file name), without the template's asset id.
   */
  @Override
  public String getName() {
    // For example id "my-policy" gives "my-policy", where the parent would give
    // "rate-limiting-my-policy".
    return getId();
  }

  /**
   * The same offline definition applies to the APIs of several applications, whose flows may share a name: its id
   * names the application in both formats.
   */
  @Override
  public String getLegacyParametrizationId(ApiImplementation implementation) {
    return getParametrizationId(implementation);
  }

  /**
   * PolicyDefinitionBuilder reads this to rebuild copies as offline definitions.
   */
  @Override
  public boolean isOnline() {
    return false;
  }
}
