package com.garletia.mule.runtime.core.api.license;

import com.garletia.mule.runtime.module.boot.license.LicenseKey;
import com.garletia.mule.runtime.module.boot.license.LicenseProvider;
import com.garletia.mule.runtime.module.boot.license.MuleLicenseException;
import com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter;

/**
 * The runtime's "mule-ee" license, for the plugin license validators.
 */
public class MuleLicenseUtils {

  private static final String MULE_EE = "mule-ee";

  private MuleLicenseUtils() {}

  public static License getLicense() throws NoValidLicenseFoundException {
    try {
      // The key is looked up on every call; nothing here caches it.
      LicenseKey licenseKey = LicenseProvider.getLicenseProvider().getLicenseKey(MULE_EE);
      return new License(licenseKey);
    } catch (MuleLicenseException e) {
      // Callers see only NoValidLicenseFoundException; the provider's message and cause are
      // carried over unchanged.
      throw new NoValidLicenseFoundException(e.getMessage(), e);
    }
  }

  public static boolean isTestingMode() {
    return TestingModeInterrupter.isTestingMode();
  }

  /**
   * The runtime's license: whether it is an evaluation one, and which features it grants.
   */
  public static final class License {

    private final LicenseKey licenseKey;

    /**
     * Private, so getLicense is the only way to obtain a License and each one wraps a key from the
     * provider.
     */
    private License(LicenseKey licenseKey) {
      this.licenseKey = licenseKey;
    }

    public boolean isEvaluation() {
      return licenseKey.isEvaluationLicense();
    }

    public void validateFeature(String featureId, String featureName) throws MuleLicenseException {
      licenseKey.validateFeature(featureId, featureName);
    }
  }
}
