package com.garletia.licm.impl;

/**
 * Names of the public keys license certificates are signed for; the FIPS one is read with the FIPS
 * providers.
 */
public enum TrueLicenseKeyname {

  /**
   * As a helper key name, a value selects the licm/<value>.keystore and .properties resources.
   */
  COM_MULESOFT_LICM("com.garletia.licm", false),

  COM_NORLELIO_LICM_FIPS("com.norlelio.licm.fips", true);

  private final String value;
  private final boolean fips;

  TrueLicenseKeyname(String value, boolean fips) {
    this.value = value;
    this.fips = fips;
  }

  public String getValue() {
    return value;
  }

  public boolean isFips() {
    return fips;
  }
}
