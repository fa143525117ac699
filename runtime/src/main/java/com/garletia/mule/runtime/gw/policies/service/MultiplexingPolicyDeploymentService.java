package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

/**
 * Receive operations and decide to which PolicyDeploymentService should be delegate to.
 * <p>
 * The service should provide a local cache with basic validations for fast failure of operations that are not allowed.
 * For example, a multiplexing service that can delegate between internal and external policy deployment services, should
 * reject an update operation between an external policy and and internal policy. Also should reject operations on
 * internal policies that are not supported by the internal policy deployment service.
 * <p>
 * Every operation always work against a store. When it can't do its job, should throw a RuntimeException.
 *
 */
public interface MultiplexingPolicyDeploymentService {

    /**
     * Each operation should throw a RuntimeException when it cannot complete, rather than failing
     * silently.
     */
    void newPolicy(PolicyDefinition policyDefinition);

    void updatePolicy(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy);

    void revertPolicy(PolicyDefinition policy);

    /**
     * Mixing internal and external definitions between old and updated should be rejected before
     * delegating.
     */
    void reorderPolicy(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy);

    void removePolicy(PolicyDefinition policyDefinition);

    void removePolicyById(String policyId);


}
