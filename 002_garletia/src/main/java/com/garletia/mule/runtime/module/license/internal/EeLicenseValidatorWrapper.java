/*
 * Chooses once, at construction, which validator handles plugin license requests, then forwards
 * each request to it unchanged. The activator suppliers are read only in the constructor, so later
 * changes to the system properties do not affect an existing instance. The no-argument constructor
 * reads the properties through the static suppliers and falls back to a new EeLicenseValidator.
 */
package com.garletia.mule.runtime.module.license.internal;

import java.util.function.Supplier;

import org.mule.runtime.module.license.api.LicenseValidator;
import org.mule.runtime.module.license.api.PluginLicenseValidationRequest;

/**
 * Wrapper class around the {@link org.mule.runtime.module.license.api.LicenseValidator} implementation that will determine how
 * we should validate the artifact license.
 */
public class EeLicenseValidatorWrapper implements LicenseValidator {

  public final static String MULE_SECURITY_SYSTEM_PROPERTY = "mule.security.model";
  public final static String FIPS_140_2_SECURITY_MODEL = "fips140-2";

  private final static String DUAL_FIPS_CERTIFIED_CONNECTORS_LICENSE_VALIDATION_PROPERTY =
      "mule.dual.fips.certified.connectors.license.validation.property";
  /**
   * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
   */
  public final static Supplier<Boolean> DUAL_LICENSE_VALIDATION_ACTIVATOR =
      () -> Boolean.getBoolean(DUAL_FIPS_CERTIFIED_CONNECTORS_LICENSE_VALIDATION_PROPERTY);
  /**
   * True only when mule.security.model is exactly "fips140-2"; a missing property yields false.
   */
  public final static Supplier<Boolean> DISABLE_CERTIFICATE_CONNECTOR_LICENSE_VALIDATOR_ACTIVATOR =
      () -> FIPS_140_2_SECURITY_MODEL.equals(System.getProperty(MULE_SECURITY_SYSTEM_PROPERTY));

  public final LicenseValidator effectiveLicenseValidator;

  public EeLicenseValidatorWrapper() {
    this(new EeLicenseValidator(), DUAL_LICENSE_VALIDATION_ACTIVATOR, DISABLE_CERTIFICATE_CONNECTOR_LICENSE_VALIDATOR_ACTIVATOR);
  }

  public EeLicenseValidatorWrapper(LicenseValidator effectiveLicenseValidator,
                                   Supplier<Boolean> dualLicenseValidationActivator,
                                   Supplier<Boolean> disableCertificateConnectorLicenseValidatorActivator) {
    // The security-model check is tested first, so when both activators are true a
    // NoValidateLicenseActivator is used and the passed validator and the dual flag are ignored.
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
