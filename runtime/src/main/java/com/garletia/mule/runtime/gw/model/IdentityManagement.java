package com.garletia.mule.runtime.gw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The identity-management section of a policy template's YAML specification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdentityManagement implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Null when the identity-management section gives no type.
   */
  private String type;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
