package com.garletia.mule.runtime.module.license.internal;

import org.mule.runtime.module.license.api.LicenseValidator;
import org.mule.runtime.module.license.api.PluginLicenseValidationRequest;

/**
 * License validator which does <strong>NOT</strong> validate that licenses were loaded and/or are valid for the current
 * environment.
 *
 */

public class NoValidateLicenseActivator implements LicenseValidator {

  /**
   * Selected when a FIPS security model is configured; every plugin is accepted.
   */
  @Override
  public void validatePluginLicense(PluginLicenseValidationRequest pluginLicenseValidationRequest) {
    // Do nothing - license not required
  }
}
