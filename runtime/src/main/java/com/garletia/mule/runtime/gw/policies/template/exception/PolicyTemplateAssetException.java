package com.garletia.mule.runtime.gw.policies.template.exception;

import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;

/**
 * A policy template could not be downloaded, stored or read.
 */
public class PolicyTemplateAssetException extends PolicyTemplateException {

  private static final long serialVersionUID = 1L;

  public PolicyTemplateAssetException(String message) {
    super(message);
  }

  public PolicyTemplateAssetException(String message, Exception exception) {
    super(message, exception);
  }

  @Override
  public PolicyDefinitionDeploymentStatus.DeploymentStatus status() {
    // Maps to TEMPLATE_DOWNLOAD_FAILED, the status under which the change inspector redeploys a
    // policy even when its definition is unchanged.
    return PolicyDefinitionDeploymentStatus.DeploymentStatus.TEMPLATE_DOWNLOAD_FAILED;
  }
}
