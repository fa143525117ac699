/*
 * Runs the validators supplied by a subclass in list order against one request and accepts the
 * request as soon as one returns without throwing. Each failure is collected and logged at debug
 * level. If none succeeds, the failures are formatted into one InvalidLicenseException; an absent
 * or empty list raises ValidationException instead.
 */
package com.garletia.mule.runtime.module.license.internal;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.module.license.api.LicenseValidator;
import org.mule.runtime.module.license.api.PluginLicenseValidationRequest;
import org.mule.runtime.module.license.api.exception.InvalidLicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License Validator that creates a validation chain with several of them and ends at the first that succeeds validating
 */
public abstract class AtLeastOneValidatorSucceedsLicenseValidator implements LicenseValidator {

  private static final Logger LOGGER = LoggerFactory.getLogger(AtLeastOneValidatorSucceedsLicenseValidator.class);

  @Override
  public void validatePluginLicense(PluginLicenseValidationRequest pluginLicenseValidationRequest) {
    List<LicenseValidator> validators = getLicenseValidators();
    List<Throwable> exceptions = new ArrayList<>();
    // A null list and an empty list are treated alike, since with no validators nothing could
    // succeed.
    if (validators != null && !validators.isEmpty()) {
      boolean validated = false;
      for (LicenseValidator validator : validators) {
        try {
          validator.validatePluginLicense(pluginLicenseValidationRequest);
          // Reached only when the call returned normally; catching Throwable makes errors count as
          // a failed attempt too.
          validated = true;
        } catch (Throwable e) {
          exceptions.add(e);
          LOGGER.debug("Error using validator of class: " + validator.getClass());
        }
        if (validated) {
          break;
        }
      }
      if (!validated) {
        throw new InvalidLicenseException(EeLicenseValidatorUtils.getFormattedExceptions(exceptions));
      }
    } else {
      throw new ValidationException("No validators found");
    }
  }

  /**
   * Called on every validation, so a subclass may return a different list each time.
   */
  abstract List<LicenseValidator> getLicenseValidators();

  static class ValidationException extends RuntimeException {

    public ValidationException(String message) {
      super(message);
    }
  }
}
