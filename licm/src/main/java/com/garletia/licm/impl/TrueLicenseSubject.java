package com.garletia.licm.impl;

/**
 * Licensing subjects a license certificate can be issued for.
 */
public enum TrueLicenseSubject {

  /**
   * As the helper's subject, the value is also written as the issuer's common name.
   */
  EE_LICENSE_SUBJECT("Garletia Enterprise Edition");

  private final String value;

  TrueLicenseSubject(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
