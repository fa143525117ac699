package com.garletia.mule.runtime.module.boot.license;

import com.garletia.mule.runtime.module.boot.license.internal.DefaultLicenseProvider;

/**
 * Gives the license key of a product.
 */
public interface LicenseProvider {

  /**
   * Always returns the one shared DefaultLicenseProvider, so every caller gets the same provider.
   */
  static LicenseProvider getLicenseProvider() {
    return DefaultLicenseProvider.INSTANCE;
  }

  LicenseKey getLicenseKey(String productName) throws MuleLicenseException;
}
