package com.garletia.mule.runtime.module.boot.license;

import java.util.Date;

/**
 * The license the runtime runs with, as seen by the boot module and the runtime's license checks.
 */
public interface LicenseKey {

  /**
   * @return whether the license grants the feature.
   */
  boolean hasEntitlement(String id, String name);

  /**
   * Throws a {@link MuleLicenseException} with the reason when the license does not grant the feature.
   */
  void validateFeature(String featureId, String featureName) throws MuleLicenseException;

  /**
   * The testing mode key answers true here.
   */
  boolean isEvaluationLicense();

  /**
   * May be null. The testing mode key has no expiration date.
   */
  Date getExpirationDate();
}
