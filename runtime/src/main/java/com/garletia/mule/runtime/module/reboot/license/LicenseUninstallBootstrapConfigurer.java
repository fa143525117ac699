package com.garletia.mule.runtime.module.reboot.license;

import org.slf4j.Logger;

/**
 * {@code -unInstallLicense}: removes the installed license and ends the bootstrap.
 */
public class LicenseUninstallBootstrapConfigurer extends LicenseBootstrapConfigurer {

  public LicenseUninstallBootstrapConfigurer(Logger bootstrapLogger) {
    super(bootstrapLogger);
  }

  @Override
  protected boolean doConfigure() throws LicenseException {
    // A failed uninstall throws before the success line is logged.
    createLicenseKeyHandler().unInstall();
    getBootstrapLogger().info("Uninstalled license key.");
    // False ends the bootstrap.
    return false;
  }
}
