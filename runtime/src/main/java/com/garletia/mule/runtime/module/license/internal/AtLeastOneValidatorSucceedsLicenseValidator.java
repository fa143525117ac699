/*
 * Base validator that tries each validator from getLicenseValidators in list order and accepts the
 * plugin as soon as one returns without throwing; if none succeeds, all collected failures are
 * reported in one InvalidLicenseException.
 */
package com.garletia.mule.runtime.module.license.internal;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.module.license.api.LicenseValidator;
import org.mule.runtime.module.license.api.PluginLicenseValidationRequest;
import org.mule.runtime.module.license.api.exception.InvalidLicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AtLeastOneValidatorSucceedsLicenseValidator implements LicenseValidator {

  private static final Logger LOGGER = LoggerFactory.getLogger(AtLeastOneValidatorSucceedsLicenseValidator.class);

  @Override
  public void validatePluginLicense(PluginLicenseValidationRequest pluginLicenseValidationRequest) {

    List<LicenseValidator> validators = getLicenseValidators();
    List<Throwable> exceptions = new ArrayList<>();
    // A null or empty list fails at once with ValidationException rather than counting as a pass.
    if (validators == null || validators.isEmpty()) {
      throw new ValidationException("No validators found");
    } else {
      boolean validated = false;
      for (LicenseValidator validator : validators) {
        try {
          validator.validatePluginLicense(pluginLicenseValidationRequest);
          validated = true;
        } catch (Throwable e) {
          exceptions.add(e);
          LOGGER.debug("Error using validator of class: " + validator.getClass());
        }
        // Stops at the first success, so later validators are never called; with [EE, FIPS], an EE
        // failure followed by a FIPS pass is discarded and the plugin is accepted.
        if (validated) {
          break;
        }
      }
      if (!validated) {
        throw new InvalidLicenseException(EeLicenseValidatorUtils.getFormattedExceptions(exceptions));
      }
    }
  }

  abstract List<LicenseValidator> getLicenseValidators();

  static class ValidationException extends RuntimeException {

    public ValidationException(String message) {
      super(message);
    }

  }
}
