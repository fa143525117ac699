/*
 * Contract for deploying, reordering, replacing, reverting and undeploying a single policy
 * definition on one API. The default service handles every operation, while the internal one
 * supports only deploy and undeploy.
 */
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

public interface TransactionalPolicyDeploymentService {

    void deploy(PolicyDefinition policyDefinition, Api api);

    void updateOrder(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api api);

    void update(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api api);

    void revertPolicy(PolicyDefinition policy, Api api);

    void undeploy(PolicyDefinition policyDefinition, Api api);

}
