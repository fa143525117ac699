package com.garletia.mule.runtime.gw.policies.template.exception;

import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;

/**
 * A policy template could not be resolved with the policy's configuration.
 */
public class PolicyTemplateResolverException extends PolicyTemplateException {

  private static final long serialVersionUID = 1L;

  public PolicyTemplateResolverException(String message) {
    super(message);
  }

  public PolicyTemplateResolverException(String message, Exception exception) {
    super(message, exception);
  }

  @Override
  public PolicyDefinitionDeploymentStatus.DeploymentStatus status() {
    // Maps to DEPLOYMENT_FAILED, so unlike a template asset failure it does not by itself force a
    // redeploy of an unchanged definition.
    return PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_FAILED;
  }
}
