package com.garletia.mule.runtime.module.reboot.license;

import static java.lang.String.format;

import com.garletia.mule.runtime.module.boot.license.LicenseKey;

import org.slf4j.Logger;

/**
 * {@code -verifyLicense}: validates the installed license, logs its details and ends the bootstrap. The Bouncy
 * Castle FIPS providers are put in place while the license is read, so FIPS licenses can be read too.
 */
public class LicenseVerifyBootstrapConfigurer extends LicenseBootstrapConfigurer {

  private static final String BC_NOT_AVAILABLE_WARNING =
      "Bouncy Castle libraries not found in lib/boot/. Only non-FIPS licenses can be verified. Copy Bouncy Castle FIPS libraries to lib/boot/ to verify FIPS licenses.";
  private static final String BC_NOT_AVAILABLE_ERROR =
      "License verification failed. This may be a FIPS license that requires Bouncy Castle libraries in lib/boot/. Original error: %s";

  public LicenseVerifyBootstrapConfigurer(Logger bootstrapLogger) {
    super(bootstrapLogger);
  }

  @Override
  protected boolean doConfigure() throws Exception {
    // Checked once up front; the answer both triggers the warning and decides whether a failure
    // gets the FIPS hint.
    boolean bcAvailable = BouncyCastleProviderScope.isBcAvailable();
    if (!bcAvailable) {
      getBootstrapLogger().warn(BC_NOT_AVAILABLE_WARNING);
    }

    LicenseKey key;
    try (BouncyCastleProviderScope scope = BouncyCastleProviderScope.createWithInjectedProviders()) {
      try {
        key = createLicenseKeyHandler().validate();
      } catch (LicenseException e) {
        if (!bcAvailable) {
          // Keeps the original cause but swaps the message for a hint that the license may need
          // the FIPS libraries.
          throw new Exception(format(BC_NOT_AVAILABLE_ERROR, e.getMessage()), e.getCause());
        }
        throw e;
      }
    } catch (LicenseProviderException e) {
      // The provider scope could not be set up, so validation runs again without it, and any
      // failure propagates unchanged.
      getBootstrapLogger().debug("Failed to inject security providers, falling back to original method: {}",
                                 e.getMessage());
      key = createLicenseKeyHandler().validate();
    }

    getBootstrapLogger().info(format("Valid license key --> %s", key));
    return false;
  }
}
