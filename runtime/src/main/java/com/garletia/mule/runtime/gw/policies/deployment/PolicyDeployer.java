package com.garletia.mule.runtime.gw.policies.deployment;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;

/**
 * Deploys a policy instance in Mule
 */
public interface PolicyDeployer {

  /**
   * Deploys the policy in the given {@link ApiImplementation}
   *
   * @param policy  policy to be deployed
   * @param api the api to which the policy should be deployed
   * @return a status of the policy deployment process
   */
  PolicyDefinitionDeploymentStatus deploy(Policy policy, Api api);

  /**
   * Updates a policy in the given {@link ApiImplementation} because its order was changed
   *
   * @param policy            policy to be deployed
   * @param api the api to which the policy should be deployed
   * @return a status of the policy deployment process
   */
  PolicyDefinitionDeploymentStatus updateOrder(Policy policy, Api api);

  /**
   * Undeploys a policy instance in an API
   *
   * @param policyDefinition the definition of the policy to be undeployed
   * @param api the api from which the policy should be undeployed
   * @return true if the policy was removed
   */
  boolean undeploy(PolicyDefinition policyDefinition, Api api);
}
