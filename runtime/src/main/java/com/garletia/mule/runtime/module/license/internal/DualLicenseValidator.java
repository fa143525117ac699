/*
 * Combines an EE and a FIPS validator under the at-least-one rule, trying the EE one first.
 */
package com.garletia.mule.runtime.module.license.internal;

import java.util.Arrays;
import java.util.List;

import org.mule.runtime.module.license.api.LicenseValidator;

/**
 * License validator that accepts a plugin if either {@link EeLicenseValidator} or {@link FipsLicenseValidator} succeeds
 */
public class DualLicenseValidator extends AtLeastOneValidatorSucceedsLicenseValidator {

  /**
   * Both validators are built at class initialization and each loads its public key there, so a
   * key load failure surfaces as a class initialization error.
   */
  public static final EeLicenseValidator EE_LICENSE_VALIDATOR = new EeLicenseValidator();
  public static final FipsLicenseValidator FIPS_LICENSE_VALIDATOR = new FipsLicenseValidator();
  private static final List<LicenseValidator> licenseValidators = Arrays.asList(EE_LICENSE_VALIDATOR, FIPS_LICENSE_VALIDATOR);

  @Override
  List<LicenseValidator> getLicenseValidators() {
    return licenseValidators;
  }

}
