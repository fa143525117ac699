/*
 * Static factory for deployment-status fixtures used by the policy service tests. A
 * PolicyDeploymentStatus wraps the status of the definition just processed and, for some outcomes,
 * an Optional with a second, successfully applied definition. The public methods choose a
 * DeploymentStatus and pick either an empty Optional or one holding an applied definition. All of
 * them funnel into three private helpers, which always pass a null exception, except applied and
 * the downloadFailed overload that takes an exception.
 */
package com.garletia.mule.runtime.gw.policies.service;

import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_FAILED;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_SUCCESS;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.REVERT_FAILED;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.TEMPLATE_DOWNLOAD_FAILED;
import static java.util.Optional.empty;
import static java.util.Optional.of;

import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;

public class DeploymentStatusTestFactory {

  /**
   * Per-definition status only; use applied when a full PolicyDeploymentStatus is needed.
   */
  public static PolicyDefinitionDeploymentStatus appliedDefinition(PolicyDefinition definition) {
    return policyDefinition(definition, DEPLOYMENT_SUCCESS);
  }

  public static PolicyDefinitionDeploymentStatus deploymentFailedDefinition(PolicyDefinition definition) {
    return policyDefinition(definition, DEPLOYMENT_FAILED);
  }

  public static PolicyDefinitionDeploymentStatus downloadFailedDefinition(PolicyDefinition definition) {
    return policyDefinition(definition, TEMPLATE_DOWNLOAD_FAILED);
  }

  /**
   * Uses the one-argument constructor, which sets no explicit status, so the result holds whatever
   * default PolicyDefinitionDeploymentStatus chooses for a plain definition.
   */
  public static PolicyDeploymentStatus applied(PolicyDefinition definition) {
    return new PolicyDeploymentStatus(new PolicyDefinitionDeploymentStatus(definition));
  }

  public static PolicyDeploymentStatus downloadFailed(PolicyDefinition def) {
    return policyFailed(def, TEMPLATE_DOWNLOAD_FAILED);
  }

  public static PolicyDeploymentStatus deploymentFailed(PolicyDefinition def) {
    return policyFailed(def, DEPLOYMENT_FAILED);
  }

  public static PolicyDeploymentStatus revertFailed(PolicyDefinition def) {
    return policyFailed(def, REVERT_FAILED);
  }

  /**
   * Two-definition form: the failed definition carries the failure and the successful one is
   * wrapped as applied in the Optional, as from a revert that restored the earlier policy.
   */
  public static PolicyDeploymentStatus downloadFailed(PolicyDefinition successful, PolicyDefinition failed) {
    return failedWithAppliedRevert(successful, failed, TEMPLATE_DOWNLOAD_FAILED);
  }

  /**
   * Like the two-argument downloadFailed, but the failure keeps the given exception and the
   * successful side is built with the one-argument constructor rather than appliedDefinition.
   */
  public static PolicyDeploymentStatus downloadFailed(PolicyDefinition successful, PolicyDefinition failed,
                                                      Exception exception) {
    return new PolicyDeploymentStatus(new PolicyDefinitionDeploymentStatus(failed, TEMPLATE_DOWNLOAD_FAILED, exception),
                                      of(new PolicyDefinitionDeploymentStatus(successful)));
  }

  public static PolicyDeploymentStatus deploymentFailed(PolicyDefinition successful, PolicyDefinition failed) {
    return failedWithAppliedRevert(successful, failed, DEPLOYMENT_FAILED);
  }

  /**
   * Maps a status to a fixture. DEPLOYMENT_SUCCESS gives applied(definition); any other value,
   * REVERT_FAILED included, gives a failure with an empty Optional, never one with a reverted
   * definition.
   */
  public static PolicyDeploymentStatus policyApplied(PolicyDefinition definition,
                                                     DeploymentStatus status) {
    if (status.equals(DEPLOYMENT_SUCCESS)) {
      return applied(definition);
    }
    return policyFailed(definition, status);
  }

  private static PolicyDeploymentStatus policyFailed(PolicyDefinition definition, DeploymentStatus status) {
    return new PolicyDeploymentStatus(policyDefinition(definition, status), empty());
  }

  private static PolicyDeploymentStatus failedWithAppliedRevert(PolicyDefinition successful, PolicyDefinition failed,
                                                                DeploymentStatus cause) {
    return new PolicyDeploymentStatus(policyDefinition(failed, cause), of(appliedDefinition(successful)));
  }

  /**
   * Shared builder for explicit statuses; the null third argument means the fixture records no
   * exception.
   */
  private static PolicyDefinitionDeploymentStatus policyDefinition(PolicyDefinition definition,
                                                                   PolicyDefinitionDeploymentStatus.DeploymentStatus status) {
    return new PolicyDefinitionDeploymentStatus(definition, status, null);
  }
}
