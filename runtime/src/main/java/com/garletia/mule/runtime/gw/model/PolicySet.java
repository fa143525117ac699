package com.garletia.mule.runtime.gw.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * The policies an API must have applied, and where the set came from.
 */
public class PolicySet implements Serializable {

  private static final long serialVersionUID = 1L;

  public enum PolicySetOrigin {
    PLATFORM, FILE_SYSTEM
  }

  private final List<PolicyDefinition> policyDefinitions;
  private final PolicySetOrigin origin;

  /**
   * The list is stored as given, not copied. A null list or origin is accepted.
   */
  public PolicySet(List<PolicyDefinition> policyDefinitions, PolicySetOrigin origin) {
    this.policyDefinitions = policyDefinitions;
    this.origin = origin;
  }

  public List<PolicyDefinition> getPolicyDefinitions() {
    return policyDefinitions;
  }

  public PolicySetOrigin getOrigin() {
    return origin;
  }

  /**
   * False for FILE_SYSTEM and for a null origin.
   */
  public boolean isFromPlatform() {
    return origin == PolicySetOrigin.PLATFORM;
  }

  @Override
  public boolean equals(Object o) {
    // List equality depends on order, so the same definitions in another order are not equal. Each
    // definition is compared with PolicyDefinition.equals.
    return o instanceof PolicySet && Objects.equals(policyDefinitions, ((PolicySet) o).policyDefinitions)
        && origin == ((PolicySet) o).origin;
  }

  @Override
  public int hashCode() {
    return Objects.hash(policyDefinitions, origin);
  }

  @Override
  public String toString() {
    return "PolicySet{origin=" + origin + ", policyDefinitions=" + policyDefinitions + "}";
  }
}
