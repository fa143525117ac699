/*
 * Chooses once, at construction, which validator handles plugin requests, then forwards each
 * request to it unchanged. The FIPS security model check runs first and selects a validator that
 * accepts every request. Otherwise the dual-validation flag selects the EE-or-FIPS validator.
 * Otherwise the given validator is used.
 */
package com.garletia.mule.runtime.module.license.internal;

import java.util.function.Supplier;

import org.mule.runtime.module.license.api.LicenseValidator;
import org.mule.runtime.module.license.api.PluginLicenseValidationRequest;

/**
 * License validator which delegates to {@link NoValidateLicenseActivator}, {@link DualLicenseValidator} or the given
 * validator, depending on system properties
 */
public class EeLicenseValidatorWrapper implements LicenseValidator {

  public static final String MULE_SECURITY_SYSTEM_PROPERTY = "mule.security.model";
  public static final String FIPS_140_2_SECURITY_MODEL = "fips140-2";
  public static final String FIPS_140_3_SECURITY_MODEL = "fips140-3";
  private static final String DUAL_FIPS_CERTIFIED_CONNECTORS_LICENSE_VALIDATION_PROPERTY = "mule.dual.fips.certified.connectors.license.validation.property";
  /**
   * Boolean.getBoolean is true only when the property equals true, ignoring case; an unset
   * property or any other value gives false.
   */
  public static final Supplier<Boolean> DUAL_LICENSE_VALIDATION_ACTIVATOR =
      () -> Boolean.getBoolean(DUAL_FIPS_CERTIFIED_CONNECTORS_LICENSE_VALIDATION_PROPERTY);
  /**
   * Matches either FIPS model name exactly; an unset property gives false.
   */
  public static final Supplier<Boolean> DISABLE_CERTIFICATE_CONNECTOR_LICENSE_VALIDATOR_ACTIVATOR =
      () -> FIPS_140_2_SECURITY_MODEL.equals(System.getProperty(MULE_SECURITY_SYSTEM_PROPERTY))
          || FIPS_140_3_SECURITY_MODEL.equals(System.getProperty(MULE_SECURITY_SYSTEM_PROPERTY));
  public final LicenseValidator effectiveLicenseValidator;

  public EeLicenseValidatorWrapper() {
    // The EE validator, and so its key load, is created even when a property later causes it to be
    // discarded.
    this(new EeLicenseValidator(), DUAL_LICENSE_VALIDATION_ACTIVATOR, DISABLE_CERTIFICATE_CONNECTOR_LICENSE_VALIDATOR_ACTIVATOR);
  }

  public EeLicenseValidatorWrapper(final LicenseValidator effectiveLicenseValidator,
                                   final Supplier<Boolean> dualLicenseValidationActivator,
                                   final Supplier<Boolean> disableCertificateConnectorLicenseValidatorActivator) {

    // Precedence example: with mule.security.model=fips140-3 and the dual flag set to true, this
    // first branch wins and no validation is done.
    if (disableCertificateConnectorLicenseValidatorActivator.get()) {
      this.effectiveLicenseValidator = new NoValidateLicenseActivator();
    } else if (dualLicenseValidationActivator.get()) {
      this.effectiveLicenseValidator = new DualLicenseValidator();
    } else {
      this.effectiveLicenseValidator = effectiveLicenseValidator;
    }
  }

  @Override
  public void validatePluginLicense(PluginLicenseValidationRequest pluginLicenseValidationRequest) {

    effectiveLicenseValidator.validatePluginLicense(pluginLicenseValidationRequest);
  }
}
