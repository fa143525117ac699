package com.garletia.licm;

/**
 * What a new license key is to contain: the key's details plus the product it is for; filled by the caller
 * and passed to {@link LicenseManager#create}.
 */
public interface EnterpriseLicenseKeyRequest extends EnterpriseLicenseKey {

  /**
   * Names the created file (product + ".lic") and fills the certificate's info.
   */
  String getProduct();

  void setProduct(String product);
}
