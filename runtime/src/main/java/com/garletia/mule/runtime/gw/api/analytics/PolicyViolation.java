package com.garletia.mule.runtime.gw.api.analytics;

import java.io.Serializable;

/**
 * A request that a policy rejected: which policy, and with what outcome.
 */
public class PolicyViolation implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String policyId;
  private final String policyName;
  private final String category;
  private final PolicyViolationOutcome outcome;

  /**
   * No field is checked, so any of them may be null.
   */
  private PolicyViolation(String policyId, String policyName, String category, PolicyViolationOutcome outcome) {
    this.policyId = policyId;
    this.policyName = policyName;
    this.category = category;
    this.outcome = outcome;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getPolicyId() {
    return policyId;
  }

  public String getPolicyName() {
    return policyName;
  }

  public String getCategory() {
    return category;
  }

  public PolicyViolationOutcome getOutcome() {
    return outcome;
  }

  /**
   * There is no equals, so two violations compare only by reference.
   */
  @Override
  public String toString() {
    return "PolicyViolation{policyId=" + policyId + ", policyName=" + policyName + ", category=" + category
        + ", outcome=" + outcome + "}";
  }

  /**
   * Can be reused: each build() makes a new violation from the values set so far, and unset ones
   * are null.
   */
  public static class Builder {

    private String policyId;
    private String policyName;
    private String category;
    private PolicyViolationOutcome outcome;

    public Builder withPolicyId(String policyId) {
      this.policyId = policyId;
      return this;
    }

    public Builder withPolicyName(String policyName) {
      this.policyName = policyName;
      return this;
    }

    public Builder withCategory(String category) {
      this.category = category;
      return this;
    }

    public Builder withOutcome(PolicyViolationOutcome outcome) {
      this.outcome = outcome;
      return this;
    }

    public PolicyViolation build() {
      return new PolicyViolation(policyId, policyName, category, outcome);
    }
  }
}
