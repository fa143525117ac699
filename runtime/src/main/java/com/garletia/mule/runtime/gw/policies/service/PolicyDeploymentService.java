package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

/**
 * Receives policy changes from Policy Management; each method names the event that happened there.
 */
public interface PolicyDeploymentService {


    /**
     * New policy created in Policy management
     * @param newPolicy new PolicyDefinition created in Policy management
     */
    void newPolicy(PolicyDefinition newPolicy);

    /**
     * Update to an existing policy in Policy Management
     * @param updatedPolicy updated PolicyDefinition
     */
    void updatePolicy(PolicyDefinition previousPolicy, PolicyDefinition updatedPolicy);

    /**
     * Something went wrong while trying to fulfill last request of updatePolicy, revert policy to previous state
     */
    void revertPolicy(PolicyDefinition updatedPolicy);

    /**
     * Update to the order of an existing policy in Policy Management
     */
    void reorderPolicy(PolicyDefinition previousPolicy, PolicyDefinition updatedPolicy);

    /**
     * PolicyDefinition was deleted in Policy Management
     * @param oldPolicy old PolicyDefinition
     */
    void removePolicy(PolicyDefinition oldPolicy);

    /**
     * PolicyDefinition was deleted in Policy Management
     * @param policyName the name of the policy that was deleted
     */
    void removePolicy(String policyName);

}
