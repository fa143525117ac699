/*
 * Extends PolicyDeployer with operations that take both the old and the updated definition, so an
 * implementation can fall back or roll back between them.
 */
package com.garletia.mule.runtime.gw.policies.deployment;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

public interface TransactionalPolicyDeployer extends PolicyDeployer {
    void updateOrder(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api apis);
    void update(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api apis);
    void revertPolicy(PolicyDefinition policy, Api apis);
}
