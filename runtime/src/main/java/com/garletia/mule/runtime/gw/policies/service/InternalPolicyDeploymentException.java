/*
 * Unchecked exception that InternalPolicyDeploymentService throws when an internal policy fails to
 * deploy or an unsupported operation is requested.
 */
package com.garletia.mule.runtime.gw.policies.service;

public class InternalPolicyDeploymentException extends RuntimeException {

    private static final long serialVersionUID = -1354110037516943324L;

    public InternalPolicyDeploymentException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public InternalPolicyDeploymentException(String message) {
        super(message);
    }

}
