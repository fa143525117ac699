package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;

/**
 * Defines the contract that any {@code PoliciesHandler} should fulfill to report it's actions correctness.
 */
public interface PolicyDeploymentListener {

    /**
     * Notify that the policy in {@code policyDeploymentStatus} is no longer associated with the api in {@code apiKey}
     */
    void policyRemoved(ApiKey apiKey, PolicyDeploymentStatus policyDeploymentStatus);

    /**
     * Notify about the deployment status of the policy in {@code policyDeploymentStatus} in the api identified by
     * {@code apiKey}
     */
    void policyDeployed(ApiKey apiKey, PolicyDeploymentStatus policyDeploymentStatus);

}
