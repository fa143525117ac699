/*
 * Abstract unchecked exception for failures while handling a policy template; each subclass
 * reports, through status(), the deployment status the failure should be recorded with.
 */
package com.garletia.mule.runtime.gw.policies.template.exception;

import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;

/**
 * Represents a failure during the management of a policy template.
 */
public abstract class PolicyTemplateException extends RuntimeException {

  private static final long serialVersionUID = -7179872660501456524L;

  public PolicyTemplateException(String message) {
    super(message);
  }

  public PolicyTemplateException(String message, Exception exception) {
    super(message, exception);
  }

  /**
   * Implemented by every concrete subclass, so a caller can turn any caught template failure into
   * a deployment status without checking its concrete type.
   */
  public abstract PolicyDefinitionDeploymentStatus.DeploymentStatus status();
}
