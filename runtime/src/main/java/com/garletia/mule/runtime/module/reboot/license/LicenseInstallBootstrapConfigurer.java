package com.garletia.mule.runtime.module.reboot.license;

import static java.lang.String.format;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.garletia.mule.runtime.module.boot.license.LicenseKey;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * {@code -installLicense FILE}: installs the license in the file, moves the file into the Mule base {@code conf}
 * folder and ends the bootstrap.
 */
public class LicenseInstallBootstrapConfigurer extends LicenseBootstrapConfigurer {

  private final Path keyRequestFile;

  public LicenseInstallBootstrapConfigurer(Logger bootstrapLogger, Path keyRequestFile) {
    super(bootstrapLogger);
    this.keyRequestFile = keyRequestFile;
  }

  @Override
  protected boolean doConfigure() throws Exception {
    // Install verifies the file first; if that fails, the exception ends the command and the file
    // stays where it is.
    LicenseKey key = createLicenseKeyHandler().install(keyRequestFile);
    getBootstrapLogger().info(format("Installed license key --> %s", key));
    Path muleBaseConf = lookupMuleBaseConf();
    Files.createDirectories(muleBaseConf);
    // Any file of the same name already in conf is overwritten.
    Files.move(keyRequestFile, muleBaseConf.resolve(keyRequestFile.getFileName()), REPLACE_EXISTING);
    // False ends the bootstrap after this command.
    return false;
  }

  public Path getKeyRequestFile() {
    return keyRequestFile;
  }
}
