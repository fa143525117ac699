package com.garletia.mule.runtime.gw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A policy template's YAML specification as read from its file; fields absent from the file stay null (false for the
 * flags).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidPolicySpecification implements PolicySpecification {

  private static final long serialVersionUID = 1L;

  private String id;
  private String name;
  private String supportedPoliciesVersions;
  private String description;
  private String category;
  private String type;
  /**
   * Kept as the text read from the file, unlike standalone and allowMultiple, which are booleans.
   */
  private String resourceLevelSupported;
  private boolean standalone;
  private boolean allowMultiple;
  private String violationCategory;
  private boolean encryptionSupported;
  /**
   * Starts empty, and the setter turns null into an empty list. Callers can therefore iterate the
   * configuration without a null check.
   */
  private List<PolicyProperty> configuration = new ArrayList<>();
  private IdentityManagement identityManagement;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getSupportedPoliciesVersions() {
    return supportedPoliciesVersions;
  }

  public void setSupportedPoliciesVersions(String supportedPoliciesVersions) {
    this.supportedPoliciesVersions = supportedPoliciesVersions;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  @Override
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public String getResourceLevelSupported() {
    return resourceLevelSupported;
  }

  public void setResourceLevelSupported(String resourceLevelSupported) {
    this.resourceLevelSupported = resourceLevelSupported;
  }

  @Override
  public boolean isStandalone() {
    return standalone;
  }

  public void setStandalone(boolean standalone) {
    this.standalone = standalone;
  }

  @Override
  public boolean allowMultiple() {
    return allowMultiple;
  }

  public void setAllowMultiple(boolean allowMultiple) {
    this.allowMultiple = allowMultiple;
  }

  @Override
  public String getViolationCategory() {
    return violationCategory;
  }

  public void setViolationCategory(String violationCategory) {
    this.violationCategory = violationCategory;
  }

  /**
   * Always true for this type.
   */
  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public List<PolicyProperty> getConfiguration() {
    return configuration;
  }

  public void setConfiguration(List<PolicyProperty> configuration) {
    this.configuration = configuration == null ? new ArrayList<>() : configuration;
  }

  @Override
  public boolean isEncryptionSupported() {
    return encryptionSupported;
  }

  public void setEncryptionSupported(boolean encryptionSupported) {
    this.encryptionSupported = encryptionSupported;
  }

  /**
   * The section may be absent from the file, leaving the field null. Callers get an empty Optional
   * rather than null.
   */
  @Override
  public Optional<IdentityManagement> getIdentityManagement() {
    return Optional.ofNullable(identityManagement);
  }

  public void setIdentityManagement(IdentityManagement identityManagement) {
    this.identityManagement = identityManagement;
  }
}
