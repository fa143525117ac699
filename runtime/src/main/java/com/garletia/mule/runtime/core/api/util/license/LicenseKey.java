package com.garletia.mule.runtime.core.api.util.license;

/**
 * The runtime's license, for checking a feature entitlement.
 */
public interface LicenseKey {

  /**
   * Returns normally when the feature is granted, and throws otherwise.
   */
  void validateFeature(String featureId, String featureName) throws MuleLicenseException;
}
