/*
 * Checked exception that carries the deployment status of a definition that could not become a
 * Policy. The status's exception becomes its cause, and the service reads the status back to
 * record the failure.
 */
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;

class UnresolvedPolicyException extends Exception {
    private PolicyDefinitionDeploymentStatus status;

    public UnresolvedPolicyException(PolicyDefinitionDeploymentStatus status) {
        super(status.getException());
        this.status = status;
    }

    public PolicyDefinitionDeploymentStatus getStatus() {
        return status;
    }
}
