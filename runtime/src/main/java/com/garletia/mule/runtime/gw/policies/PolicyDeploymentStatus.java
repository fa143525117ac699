package com.garletia.mule.runtime.gw.policies;

import java.util.Objects;
import java.util.Optional;

/**
 * The state of one policy on an API: the status of its latest deployment attempt and, when it differs, the status of
 * the definition still applied.
 */
public class PolicyDeploymentStatus {

  private final PolicyDefinitionDeploymentStatus latestPolicyStatus;
  /**
   * Never null through the one-argument constructor. The two-argument one stores whatever it is
   * given.
   */
  private final Optional<PolicyDefinitionDeploymentStatus> appliedPolicyStatus;

  /**
   * A deployment whose latest attempt is also what is applied when it succeeded.
   */
  public PolicyDeploymentStatus(PolicyDefinitionDeploymentStatus latestPolicyStatus) {
    // latestPolicyStatus must not be null, since isDeploymentSuccess is called on it.
    this(latestPolicyStatus, latestPolicyStatus.isDeploymentSuccess() ? Optional.of(latestPolicyStatus) : Optional.empty());
  }

  /**
   * The applied status may differ from the latest, for example a failed new definition while an
   * earlier successful one stays applied.
   */
  public PolicyDeploymentStatus(PolicyDefinitionDeploymentStatus latestPolicyStatus,
                                Optional<PolicyDefinitionDeploymentStatus> appliedPolicyStatus) {
    this.latestPolicyStatus = latestPolicyStatus;
    this.appliedPolicyStatus = appliedPolicyStatus;
  }

  public PolicyDefinitionDeploymentStatus getLatestPolicyStatus() {
    return latestPolicyStatus;
  }

  public Optional<PolicyDefinitionDeploymentStatus> getAppliedPolicyStatus() {
    return appliedPolicyStatus;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PolicyDeploymentStatus)) {
      return false;
    }
    PolicyDeploymentStatus that = (PolicyDeploymentStatus) o;
    return Objects.equals(latestPolicyStatus, that.latestPolicyStatus) && Objects.equals(appliedPolicyStatus, that.appliedPolicyStatus);
  }

  @Override
  public int hashCode() {
    return Objects.hash(latestPolicyStatus, appliedPolicyStatus);
  }

  @Override
  public String toString() {
    return "PolicyDeploymentStatus{latest=" + latestPolicyStatus + ", applied=" + appliedPolicyStatus + "}";
  }
}
