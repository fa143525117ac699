/*
 * Describes a policy template's metadata and configuration properties. ignoreUnknown lets Jackson
 * skip JSON fields that have no matching property instead of failing.
 */
package com.garletia.mule.runtime.gw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

@JsonIgnoreProperties(ignoreUnknown = true)
public interface PolicySpecification extends Serializable {
  
  String getId();
  
  String getName();

  String getSupportedPoliciesVersions();

  String getDescription();

  String getCategory();

  String getType();

  String getResourceLevelSupported();

  boolean isStandalone();
  
  boolean allowMultiple();

  String getViolationCategory();

  /**
   * EmptyPolicySpecification returns false here.
   */
  boolean isValid();

  List<PolicyProperty> getConfiguration();

  boolean isEncryptionSupported();

  Optional<IdentityManagement> getIdentityManagement();
}
