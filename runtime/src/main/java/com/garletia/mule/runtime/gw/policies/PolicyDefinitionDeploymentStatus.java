package com.garletia.mule.runtime.gw.policies;

import java.util.Objects;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;

/**
 * The outcome of deploying one policy definition: success, or the kind of failure and its cause.
 */
public class PolicyDefinitionDeploymentStatus {

  /**
   * Every value but DEPLOYMENT_SUCCESS is a kind of failure. Each is-method tests exactly one
   * value.
   */
  public enum DeploymentStatus {
    DEPLOYMENT_SUCCESS, DEPLOYMENT_FAILED, TEMPLATE_DOWNLOAD_FAILED, REVERT_FAILED
  }

  private final PolicyDefinition policyDefinition;
  private final DeploymentStatus deploymentStatus;
  private final Exception exception;

  /**
   * A successful deployment.
   */
  public PolicyDefinitionDeploymentStatus(PolicyDefinition policyDefinition) {
    this(policyDefinition, DeploymentStatus.DEPLOYMENT_SUCCESS, null);
  }

  /**
   * Nothing ties status and exception together: a success may carry one, and a failure may carry
   * null.
   */
  public PolicyDefinitionDeploymentStatus(PolicyDefinition policyDefinition, DeploymentStatus deploymentStatus,
                                          Exception exception) {
    this.policyDefinition = policyDefinition;
    this.deploymentStatus = deploymentStatus;
    this.exception = exception;
  }

  public PolicyDefinition getPolicyDefinition() {
    return policyDefinition;
  }

  public DeploymentStatus deploymentStatus() {
    return deploymentStatus;
  }

  public Exception getException() {
    return exception;
  }

  public boolean isDeploymentSuccess() {
    return deploymentStatus == DeploymentStatus.DEPLOYMENT_SUCCESS;
  }

  public boolean isDeploymentFailed() {
    return deploymentStatus == DeploymentStatus.DEPLOYMENT_FAILED;
  }

  public boolean isTemplateDownloadFailed() {
    return deploymentStatus == DeploymentStatus.TEMPLATE_DOWNLOAD_FAILED;
  }

  public boolean isRevertFailed() {
    return deploymentStatus == DeploymentStatus.REVERT_FAILED;
  }

  /**
   * Equal when the same definition reached the same status; the cause of a failure is not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PolicyDefinitionDeploymentStatus)) {
      return false;
    }
    PolicyDefinitionDeploymentStatus that = (PolicyDefinitionDeploymentStatus) o;
    return Objects.equals(policyDefinition, that.policyDefinition) && deploymentStatus == that.deploymentStatus;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so the exception is left out here too.
    return Objects.hash(policyDefinition, deploymentStatus);
  }

  @Override
  public String toString() {
    return "PolicyDefinitionDeploymentStatus{" + policyDefinition + ", " + deploymentStatus + "}";
  }
}
