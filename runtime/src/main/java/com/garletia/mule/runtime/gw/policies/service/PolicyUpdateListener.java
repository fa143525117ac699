/*
 * Hooks that DefaultTransactionalPolicyDeploymentService calls around an update; both default to
 * no-ops, so an implementer overrides only the hook it needs.
 */
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;

public interface PolicyUpdateListener {

    default void preUpdate(Api api, PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy) {

    }

    default void postUpdate(Api api, PolicyDeploymentStatus deploymentStatus) {

    }
}
