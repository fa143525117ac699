/*
 * Unchecked exception that InternalPolicyDeployer throws when an internal policy deploy fails or a
 * reorder is requested.
 */
package com.garletia.mule.runtime.gw.policies.deployment;

public class InternalPolicyDeploymentException extends RuntimeException {

  private static final long serialVersionUID = -1354110037516943324L;

  public InternalPolicyDeploymentException(String message, Throwable throwable) {
    super(message, throwable);
  }

  public InternalPolicyDeploymentException(String message) {
    super(message);
  }
}
