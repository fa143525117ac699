// Stand-in for the runtime host's plugin license validation SPI: the deployer calls it for each plugin it deploys.
package org.mule.runtime.module.license.api;

public interface LicenseValidator {

  void validatePluginLicense(PluginLicenseValidationRequest pluginLicenseValidationRequest);
}
