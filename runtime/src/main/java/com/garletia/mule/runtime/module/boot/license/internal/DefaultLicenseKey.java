package com.garletia.mule.runtime.module.boot.license.internal;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.feature.Feature;
import com.garletia.licm.feature.FeatureValidator;
import com.garletia.mule.runtime.module.boot.license.LicenseKey;
import com.garletia.mule.runtime.module.boot.license.MuleLicenseException;

import java.util.Date;

/**
 * Implementation of the {@link LicenseKey} interface backed by an {@link EnterpriseLicenseKey}.
 */
public class DefaultLicenseKey implements LicenseKey {

  private final EnterpriseLicenseKey license;

  public DefaultLicenseKey(EnterpriseLicenseKey license) {
    this.license = license;
  }

  /**
   * Returns whether the license has an entitlement to a feature.
   *
   * @param id   The license key ID for the feature.
   * @param name The name of the feature.
   * @return True if the user is entitled to the feature, false otherwise.
   */
  @Override
  public boolean hasEntitlement(String id, String name) {
    // Validation failure is reported as false instead of propagating the MuleLicenseException.
    try {
      validateFeature(id, name);
      return true;
    } catch (MuleLicenseException e) {
      return false;
    }
  }

  /**
   * Validates a feature entitlement and throws a {@link MuleLicenseException} containing the reason if the validation fails.
   * Evaluation licenses are not validated.
   *
   * @param featureId   of the feature to validate.
   * @param featureName of the feature to validate.
   */
  @Override
  public void validateFeature(String featureId, String featureName) throws MuleLicenseException {
    // Evaluation licenses skip feature validation entirely, so every feature counts as entitled
    // for them.
    if (!isEvaluationLicense()) {
      try {
        FeatureValidator featureValidator = new FeatureValidator(new Feature(featureId, featureName));
        featureValidator.validate(license);
      } catch (LicenseKeyException e) {
        // The licensing exception is wrapped so callers only deal with MuleLicenseException,
        // keeping the original as cause.
        throw new MuleLicenseException(e.getMessage(), e);
      }
    }
  }

  @Override
  public boolean isEvaluationLicense() {
    return license.isEvaluation();
  }

  @Override
  public Date getExpirationDate() {
    return license.getExpirationDate();
  }

  @Override
  public String toString() {
    return this.license.toString();
  }
}
