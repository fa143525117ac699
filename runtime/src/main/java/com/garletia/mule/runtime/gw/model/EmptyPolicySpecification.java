/*
 * Stands in for a policy specification with no content: every String getter returns null, every
 * boolean is false, configuration is an empty list and identity management is empty.
 */
package com.garletia.mule.runtime.gw.model;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class EmptyPolicySpecification implements PolicySpecification {

  /**
   * Needed because PolicySpecification extends Serializable.
   */
  private static final long serialVersionUID = -5174091991537779889L;

  @Override
  public String getId() {
    return null;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public String getSupportedPoliciesVersions() {
    return null;
  }

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public String getCategory() {
    return null;
  }

  @Override
  public String getType() {
    return null;
  }

  @Override
  public String getResourceLevelSupported() {
    return null;
  }

  @Override
  public boolean isStandalone() {
    return false;
  }

  @Override
  public boolean allowMultiple() {
    return false;
  }

  @Override
  public String getViolationCategory() {
    return null;
  }

  @Override
  public boolean isValid() {
    // Reports invalid, so callers that check isValid can reject it.
    return false;
  }

  @Override
  public List<PolicyProperty> getConfiguration() {
    // Returns an empty list rather than null, so callers can iterate without a null check.
    return Collections.emptyList();
  }

  @Override
  public boolean isEncryptionSupported() {
    return false;
  }

  @Override
  public Optional<IdentityManagement> getIdentityManagement() {
    return Optional.empty();
  }
}
