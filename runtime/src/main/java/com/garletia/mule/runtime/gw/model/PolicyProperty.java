package com.garletia.mule.runtime.gw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A configuration property declared in a policy template's YAML specification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyProperty implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Fields the YAML omits keep their defaults: null for the strings, false for the flags. An
   * unmarked property is thus not sensitive, not optional and single-valued.
   */
  private String propertyName;
  private String type;
  private boolean sensitive;
  private boolean optional;
  private boolean allowMultiple;

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public boolean isSensitive() {
    return sensitive;
  }

  public void setSensitive(boolean sensitive) {
    this.sensitive = sensitive;
  }

  public boolean isOptional() {
    return optional;
  }

  public void setOptional(boolean optional) {
    this.optional = optional;
  }

  public boolean getAllowMultiple() {
    return allowMultiple;
  }

  public void setAllowMultiple(boolean allowMultiple) {
    this.allowMultiple = allowMultiple;
  }
}
