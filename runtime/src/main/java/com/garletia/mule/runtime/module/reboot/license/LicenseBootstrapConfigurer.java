package com.garletia.mule.runtime.module.reboot.license;

import static com.garletia.licm.pref.MulePropertySetPreferences.PROPERTY_SET_XML_FILENAME;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.mule.runtime.module.boot.internal.BootstrapConfigurationException;
import org.mule.runtime.module.boot.internal.BootstrapConfigurer;
import org.slf4j.Logger;

/**
 * Base of the bootstrap's license steps. A {@link LicenseException} fails the bootstrap with exit code 1 and its
 * cause; any other failure with exit code 1 and itself.
 */
public abstract class LicenseBootstrapConfigurer implements BootstrapConfigurer {

  private final Logger bootstrapLogger;

  protected LicenseBootstrapConfigurer(Logger bootstrapLogger) {
    this.bootstrapLogger = bootstrapLogger;
  }

  @Override
  public boolean configure() throws BootstrapConfigurationException {
    try {
      // LicenseException must stay caught before Exception, and only its cause is passed on.
      return doConfigure();
    } catch (LicenseException e) {
      throw new BootstrapConfigurationException(1, e.getCause());
    } catch (Exception e) {
      throw new BootstrapConfigurationException(1, e);
    }
  }

  /**
   * @return whether the bootstrap goes on after this step.
   */
  protected abstract boolean doConfigure() throws Exception;

  protected Logger getBootstrapLogger() {
    return bootstrapLogger;
  }

  protected LicenseKeyHandler createLicenseKeyHandler() {
    return new LicenseKeyHandler();
  }

  /**
   * @return the {@code conf} folder of the Mule base (system property {@code mule.base}, else {@code mule.home}).
   */
  protected Path lookupMuleBaseConf() {
    // With mule.home at /opt/mule and mule.base unset this is /opt/mule/conf. With neither set, it
    // is ./conf.
    return Paths.get(System.getProperty("mule.base", System.getProperty("mule.home", ".")), "conf");
  }

  /**
   * Moves the license key file the license manager wrote to the working directory into the given {@code conf}
   * folder, where the next start reads it from.
   */
  protected void moveLicenseKeyFileToMuleBaseConf(Path muleBaseConf) throws LicenseException {
    // A relative name, resolved against the working directory.
    Path licenseKeyFile = Paths.get(PROPERTY_SET_XML_FILENAME);
    // Nothing written means nothing to move, and that is not an error.
    if (!Files.exists(licenseKeyFile)) {
      return;
    }
    try {
      // Creates a missing conf folder first so the move doesn't fail on it.
      Files.createDirectories(muleBaseConf);
      // Replaces a key file already in conf.
      Files.move(licenseKeyFile, muleBaseConf.resolve(PROPERTY_SET_XML_FILENAME), REPLACE_EXISTING);
    } catch (IOException e) {
      throw new LicenseException("Couldn't move license key file to " + muleBaseConf, e);
    }
  }
}
