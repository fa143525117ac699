package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;

import java.util.List;
import java.util.Optional;

/**
 * Keeps track of the last known deployment status of policies in registered APIs
 *
 */
public interface PolicyDeploymentTracker {

    /**
     * Add a new listener that will be notified of policies activity.
     *
     * @param listener not null
     */
    void addPolicyDeploymentListener(PolicyDeploymentListener listener);

    /**
     * Called to indicate that a specific API has been unregistered. Get all policies definitions associated with the
     * API, notifies registered listeners of the events, remove it from the tracked deployments and return the removed
     * data.
     *
     * @param apiId non null API identificator.
     * @return non null list of policies registered at the api identified by apiId
     */
    List<PolicyDefinition> apiRemoved(ApiKey apiId);

    /**
     * Called to indicate that a specific policy has been removed from an API.
     *
     * @param apiId    non null
     * @param policyId non null
     */
    void policyRemoved(ApiKey apiId, String policyId);

    /**
     * Adds or replaces the tracked status of the policy on the API and notifies listeners.
     */
    void policyDeployed(ApiKey apiId, PolicyDeploymentStatus status);

    /**
     * @param apiId    api id where search
     * @param policyId policy to search for
     * @return the policy status
     */
    Optional<PolicyDeploymentStatus> policyStatus(ApiKey apiId, String policyId);

    /**
     * @param apiId non null api id where to search for policies
     * @return List of policy definitions deployed (online) to the api identified by apiId
     */
    List<PolicyDeploymentStatus> onlinePolicyStatuses(ApiKey apiId);

    /**
     * @param apiId api id where search
     * @return List of policy definitions that have any status on the api
     */
    List<PolicyDeploymentStatus> policyStatuses(ApiKey apiId);

    /**
     * Returns a policyDefinition, given an ID.
     *
     * @param policyId non null
     * @return a non null policy definition if found
     */
    Optional<PolicyDefinition> findById(String policyId);

    /**
     * True while any API still tracks a status for the policy id. Callers use this to decide
     * whether the stored definition can be deleted.
     */
    boolean policyHasDeployments(String id);
}
