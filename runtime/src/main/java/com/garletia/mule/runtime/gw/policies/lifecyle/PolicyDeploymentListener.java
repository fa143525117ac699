/*
 * Callback contract for reacting when a policy set finishes deploying for an API key or when that
 * key's policies are removed; both callbacks default to doing nothing.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;

import java.util.List;

/**
 * Listens for new policy deployments in Policy context
 */
public interface PolicyDeploymentListener {

  /**
   * Implementers override only the callbacks they need, since the default body is empty.
   */
  default void onPolicySetDeploymentCompleted(ApiKey apiKey, PolicySet policySetDeployment, List<PolicyDeploymentStatus> deploymentStatusList) {};

  /**
   * Receives only the key, not which policies were removed.
   */
  default void onPoliciesRemoved(ApiKey apiKey) {};

}
