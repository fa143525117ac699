package com.garletia.mule.runtime.module.boot.license.internal;

import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.getInterrupter;
import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.isTestingMode;

import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;
import com.garletia.mule.runtime.module.boot.license.LicenseKey;
import com.garletia.mule.runtime.module.boot.license.LicenseProvider;
import com.garletia.mule.runtime.module.boot.license.MuleLicenseException;

import java.util.Date;

/**
 * Validates the product's license through the license manager. In testing mode a product without a valid license
 * gets an evaluation key and the runtime's stop is scheduled.
 */
public class DefaultLicenseProvider implements LicenseProvider {

  public static final DefaultLicenseProvider INSTANCE = new DefaultLicenseProvider();

  @Override
  public LicenseKey getLicenseKey(String productName) throws MuleLicenseException {
    try {
      return new DefaultLicenseKey(getLicenseManager().validate(productName));
    } catch (LicenseKeyException e) {
      // interruptDeferred schedules at most one stop, so repeated lookups in testing mode never
      // push the stop further out.
      if (isTestingMode()) {
        getInterrupter().interruptDeferred();
        return new TestingModeLicenseKey();
      }
      throw new MuleLicenseException(e.getMessage(), e);
    }
  }

  /**
   * A LicenseKeyException thrown while creating the manager is handled by getLicenseKey like a
   * rejected key.
   */
  protected LicenseManager getLicenseManager() throws LicenseKeyException {
    return LicenseManagementFactory.getInstance().createLicenseManager(LicenseManagementFactory.MULE_EE);
  }

  /**
   * Evaluation key of a testing mode run: the run ends when the interrupter stops it.
   */
  private static final class TestingModeLicenseKey implements LicenseKey {

    /**
     * Grants every entitlement, so feature checks never fail while the run lasts.
     */
    @Override
    public boolean hasEntitlement(String id, String name) {
      return true;
    }

    @Override
    public void validateFeature(String featureId, String featureName) {
      // Evaluation licenses are not validated.
    }

    @Override
    public boolean isEvaluationLicense() {
      return true;
    }

    @Override
    public Date getExpirationDate() {
      // No expiration date. The length of the run is set by the interrupter's delay instead.
      return null;
    }
  }
}
