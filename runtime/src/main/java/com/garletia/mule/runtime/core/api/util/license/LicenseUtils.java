package com.garletia.mule.runtime.core.api.util.license;

import com.garletia.mule.runtime.module.boot.license.LicenseProvider;

/**
 * Utility methods for accessing licensing-related functionality in an EE runtime.
 * <p>
 * Objects from the boot module are adapted to the types of this package before being returned.
 */
public class LicenseUtils {

  public static final String MULE_EE = "mule-ee";

  public static LicenseKey getLicenseKey(String productName) throws MuleLicenseException {
    try {
      // The boot module key is wrapped so callers depend only on this package's LicenseKey type.
      return new LicenseKeyAdapter(LicenseProvider.getLicenseProvider().getLicenseKey(productName));
    } catch (com.garletia.mule.runtime.module.boot.license.MuleLicenseException e) {
      // The cause is cast to Exception, so this assumes the boot exception's cause is never an
      // Error.
      throw new MuleLicenseException(e.getMessage(), (Exception) e.getCause());
    }
  }

  private LicenseUtils() {}

  private static class LicenseKeyAdapter implements LicenseKey {

    private final com.garletia.mule.runtime.module.boot.license.LicenseKey adapted;

    public LicenseKeyAdapter(com.garletia.mule.runtime.module.boot.license.LicenseKey adapted) {
      this.adapted = adapted;
    }

    @Override
    public void validateFeature(String featureId, String featureName) throws MuleLicenseException {
      try {
        adapted.validateFeature(featureId, featureName);
      } catch (com.garletia.mule.runtime.module.boot.license.MuleLicenseException e) {
        // Boot license failures are rethrown as this package's exception, keeping message and
        // cause.
        throw new MuleLicenseException(e.getMessage(), (Exception) e.getCause());
      }
    }
  }

}
