package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.lifecyle.PolicySetDeploymentListener;

import java.util.List;
import java.util.Map;

/**
 * Handle policy application to API instances.
 * <p>
 * Ordered policies are created for the given api and its underlying implementation and applied. Every policy that cannot
 * be applied fails independently of the others, it's container its own responsibility.
 * <p>
 * This policy set is the end result of the request made to the API.
 * <p>
 * Failures in the application/lifecycle are informed using {@link PolicySetDeploymentListener}.
 * <p>
 * A {@code ApiNotificationListener} in InitDomainInfo mode, receives notifications about every API availability.
 * This deployment service, save the needed information and keep a reference of the API and API implementation to be able
 * to deploy it to them.
 * <p>
 * Specific deployment of policies can happen independently of APIs and implementations deployment. The
 * {@link #policiesForApi(ApiKey, PolicySet)} creates a new intention of applying the given policies to the given
 * API and its underlying implementation. Its left to the deployment service to decide if it should perform immediately,
 * wait for other artifacts to be deployed or error immediately if the given information doesn't make sense.
 * <p>
 * If the application of policies takes N seconds, it's expected that the method disptaches this task in a non blocking way
 * minimizing the duration of the synchronous execution. If there's an existing queue to hadnle the application of listed
 * policies by API instance, it must be destroyed so the new policies can be applied.
 *
 */
public interface PolicySetDeploymentService extends ApiDeploymentListener {

    /**
     * Replaces any pending application queue for the API. The work may be deferred until the API
     * and its implementation are available.
     */
    void policiesForApi(ApiKey apiKey, PolicySet applied);

    /**
     * Removes all policies that are deployed and stored in the given {@code id}.
     */
    void removeAll(ApiKey id);

    /**
     * Add a policy deployment listener to the policy set deployment service
     */
    void addPolicyDeploymentListener(PolicySetDeploymentListener policyDeploymentListener);

    /**
     * Cleanup the given {@code apiKey} policies by comparing its list with the not-unapplied {@code onlinePolicies} set.
     * If an stored online policy is not present in the given list it should be removed. To avoid race conditions with
     * the application of policies while the clening goes on, the method locks the container's configurator being used.
     *
     * @param apiKey         not null.
     * @param onlinePolicies not null.
     */
    void conciliatePolicies(ApiKey apiKey, List<PolicyDefinition> onlinePolicies);

    /**
     * All the policies that are uses a template file named as a template file in the template db are removed
     * and their files too if they app the only one using them.
     */
    void cleanUnusedTemplates();

    /**
     * @return stored state for already deployed policies. Not all the policies stored for an API are applied. Maps a api to
     * the set of policies that are online
     */
    Map<ApiKey, List<PolicyDefinition>> storedOnlinePoliciesByApi();
}
