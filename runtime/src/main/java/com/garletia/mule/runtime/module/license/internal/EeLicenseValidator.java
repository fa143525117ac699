/*
 * Checks a plugin license request in one of three ways. An evaluation runtime license accepts
 * plugins that allow evaluation. Plugins from the fixed first-party provider need the entitlement
 * in the runtime license. Any other provider's plugin needs a provider license, read from its
 * class loader with the public key, plus a matching customer license file. The key is loaded once
 * in the constructor through the overridable getMulePublicKey, so a subclass switches keys by
 * overriding it. Each rejection ends in InvalidLicenseException, and third-party rejections are
 * also logged with the reason and vendor contact details.
 */
package com.garletia.mule.runtime.module.license.internal;

import com.garletia.mule.runtime.core.api.license.MuleLicenseUtils;
import com.garletia.mule.runtime.core.api.license.NoValidLicenseFoundException;
import com.garletia.mule.runtime.module.boot.license.MuleLicenseException;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Optional;

import org.mule.runtime.module.license.api.LicenseValidator;
import org.mule.runtime.module.license.api.PluginLicenseValidationRequest;
import org.mule.runtime.module.license.api.exception.InvalidLicenseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License validator that checks plugins against the loaded EE license, or against the provider and customer licenses for
 * third party plugins
 */
public class EeLicenseValidator implements LicenseValidator {

  private static final Logger LOGGER = LoggerFactory.getLogger(EeLicenseValidator.class);
  // Message constants
  private static final String MISSING_ENTITLEMENT_MSG = "The Module %s requires a license with entitlement for %s";
  private static final String PLEASE_CONTACT_MSH = "Please Contact: %s";
  private static final String MULE_PUB_KEY = "mule.pub";
  protected final PublicKey mulePublicKey;

  /**
   * Any key loading failure is wrapped in an unchecked exception, so no validator exists without a
   * key; the call goes through the possibly overridden getMulePublicKey.
   */
  public EeLicenseValidator() {
    try {
      this.mulePublicKey = getMulePublicKey();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void validatePluginLicense(PluginLicenseValidationRequest pluginLicenseValidationRequest) {

    // First Validate if the user has provided a license
    try {
      // The shortcut needs both a request that allows evaluation and an evaluation runtime
      // license; getLicense throws when no runtime license is available, and that becomes an
      // InvalidLicenseException.
      if (pluginLicenseValidationRequest.isAllowsEvaluation() && MuleLicenseUtils.getLicense().isEvaluation()) {
        return;
      }
    } catch (NoValidLicenseFoundException e) {
      throwRuntimeLicenseNotFoundException(e);
      // The helper always throws, so this return is never reached.
      return;
    }

    // Only an exact, case-sensitive provider name match takes the runtime license path; every
    // other provider is handled as third party.
    if (pluginLicenseValidationRequest.getPluginProvider().equals("Mulesoft")) {
      // if fail will throw exception
      try {
        MuleLicenseUtils.getLicense().validateFeature(pluginLicenseValidationRequest.getEntitlement(),
                                                      pluginLicenseValidationRequest.getPluginName());
      } catch (NoValidLicenseFoundException e) {
        throwRuntimeLicenseNotFoundException(e);
      } catch (MuleLicenseException e) {
        // A runtime license without the feature is reported with the entitlement and plugin name;
        // the original exception is not attached.
        throw new InvalidLicenseException(String.format("Runtime license does not contain entitlement [%s] required by plugin [%s]",
                                                        pluginLicenseValidationRequest.getEntitlement(),
                                                        pluginLicenseValidationRequest.getPluginName()));
      }
    } else {
      // this is a 3rd Party Plugin
      validateThirdPartyPluginLicense(pluginLicenseValidationRequest);
    }
  }

  private void validateThirdPartyPluginLicense(final PluginLicenseValidationRequest pluginLicenseValidationRequest) {
    if (MuleLicenseUtils.isTestingMode()) {
      // third party license validation is skipped in testing mode
      return;
    }

    // Load Provider license information from Provider Jar
    ProviderLicense providerLicense = null;
    try {
      LOGGER.debug("Loading provider data for plugin {}", pluginLicenseValidationRequest.getPluginName());
      // Building the provider license may throw InvalidKeyException, and providerLicense then
      // stays null for the handler below.
      providerLicense = getProviderLicense(pluginLicenseValidationRequest);

      // Load Custom Mule License File
      String expectedLicenseName = providerLicense.getExpectedLicenseName();
      LOGGER.debug("Loading custom license information from license file {}", expectedLicenseName);
      // The customer license file named by the provider license is looked up through the artifact
      // class loader, while the provider license uses the plugin class loader.
      final CustomerLicense customLicense =
          new CustomerLicense(expectedLicenseName, pluginLicenseValidationRequest.getArtifactClassLoader(), providerLicense);
      // The customer license must accept both the plugin version and the entitlement; on failure
      // the reason is logged before the exception is thrown.
      if (!customLicense.isValid(pluginLicenseValidationRequest.getPluginVersion(),
                                 pluginLicenseValidationRequest.getEntitlement())) {
        logInvalidLicenseError(pluginLicenseValidationRequest, providerLicense, customLicense);
        throw new InvalidLicenseException(String.format(MISSING_ENTITLEMENT_MSG,
                                                        pluginLicenseValidationRequest.getPluginName(),
                                                        pluginLicenseValidationRequest.getEntitlement())
            + ". " + String.format(PLEASE_CONTACT_MSH, providerLicense.getEmail()));
      }
    } catch (InvalidKeyException e) {
      // The null checks cover a key failure while reading the provider license itself; the message
      // then carries an empty email and no contact message.
      final String email = providerLicense != null ? providerLicense.getEmail() : "";
      final String msg = providerLicense != null ? providerLicense.getContactMessage() : "";
      throw new InvalidLicenseException(String.format(MISSING_ENTITLEMENT_MSG,
                                                      pluginLicenseValidationRequest.getPluginName(),
                                                      pluginLicenseValidationRequest.getEntitlement())
          + ". " + "Contact email: " + email + ". " + msg, e);
    }
  }

  private void throwRuntimeLicenseNotFoundException(NoValidLicenseFoundException e) {
    throw new InvalidLicenseException("runtime license not found", e);
  }

  /**
   * Logs a single cause, checked in order: version first, then entitlement, with expiration
   * assumed when both pass. The contact email and message come from optional provider license
   * properties and are logged only when present.
   */
  private void logInvalidLicenseError(final PluginLicenseValidationRequest pluginLicenseValidationRequest,
                                      final ProviderLicense providerLicense, final CustomerLicense customLicense) {
    String licName = customLicense.getLicFileName();
    if (!customLicense.hasValidVersion(pluginLicenseValidationRequest.getPluginVersion())) {
      LOGGER.error("Your license {} is not valid for this connector version: {}", licName,
                   pluginLicenseValidationRequest.getPluginVersion());
    } else if (!customLicense.hasValidEntitlement(pluginLicenseValidationRequest.getEntitlement())) {
      LOGGER.error("Your license {} does not enable the feature [{}] required by the module {}", licName,
                   pluginLicenseValidationRequest.getEntitlement(), pluginLicenseValidationRequest.getPluginName());
    } else {
      LOGGER.error("Your license {} has expired on the {}", licName, customLicense.getExpirationDate());
    }
    Optional<String> contactEmail = providerLicense.getProperty("contact.email");
    if (contactEmail.isPresent()) {
      LOGGER.error("Please get in contact with your Vendor {} using the following address: {}",
                   providerLicense.getExpectedLicenseName(), contactEmail.orElseThrow());
    } else {
      LOGGER.error("Please get in contact with your Vendor {}", providerLicense.getExpectedLicenseName());
    }
    Optional<String> contactMessage = providerLicense.getProperty("contact.message");
    if (contactMessage.isPresent()) {
      LOGGER.error(contactMessage.orElseThrow());
    }
  }

  /**
   * The FIPS subclass overrides this to load a different key file; in this class it is called only
   * from the constructor.
   */
  protected PublicKey getMulePublicKey() throws Exception {
    return SecurityUtils.loadPublic(MULE_PUB_KEY);
  }

  /**
   * Reads the provider license with the default transformation of ProviderLicense; the FIPS
   * subclass passes an explicit one.
   */
  protected ProviderLicense getProviderLicense(PluginLicenseValidationRequest pluginLicenseValidationRequest)
      throws InvalidKeyException {
    return new ProviderLicense(pluginLicenseValidationRequest.getPluginProvider(),
                               pluginLicenseValidationRequest.getPluginName(),
                               pluginLicenseValidationRequest.getPluginClassLoader(),
                               mulePublicKey);
  }



}
