package com.garletia.mule.runtime.module.reboot.license;

import static java.lang.String.format;

import com.garletia.mule.runtime.module.boot.license.LicenseKey;

import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * {@code -verifyLicenseDetails FILE}: verifies the license in the file without installing it, logs its details and
 * ends the bootstrap.
 */
public class LicenseVerifyDetailsBootstrapConfigurer extends LicenseBootstrapConfigurer {

  private final Path keyRequestFile;

  public LicenseVerifyDetailsBootstrapConfigurer(Logger bootstrapLogger, Path keyRequestFile) {
    super(bootstrapLogger);
    this.keyRequestFile = keyRequestFile;
  }

  @Override
  protected boolean doConfigure() throws Exception {
    // Only verifies the file and leaves the installed license unchanged; a missing file throws an
    // IOException.
    LicenseKey key = createLicenseKeyHandler().verify(keyRequestFile);
    getBootstrapLogger().info(format("Valid license key --> %s", key));
    // False ends the bootstrap.
    return false;
  }

  public Path getKeyRequestFile() {
    return keyRequestFile;
  }
}
