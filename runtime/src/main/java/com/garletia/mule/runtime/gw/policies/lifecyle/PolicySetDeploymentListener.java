package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;

import java.util.List;

/**
 * Callbacks for policy deployment events on an API instance; both do nothing by default.
 */
public interface PolicySetDeploymentListener {

  /**
   * The whole PolicySet associated to an API instance is deployed. It contains the status of every policy
   */
  default void onPolicySetDeploymentCompleted(ApiKey apiKey, PolicySet policySet,
                                              List<PolicyDefinitionDeploymentStatus> deploymentStatuses) {}

  /**
   * All policies applied to the API are removed.
   */
  default void onPoliciesRemoved(ApiKey apiKey) {}

}
