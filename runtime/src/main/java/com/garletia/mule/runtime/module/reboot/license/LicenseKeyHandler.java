package com.garletia.mule.runtime.module.reboot.license;

import static com.garletia.licm.LicenseManagementFactory.MULE_EE;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.LicenseManager;
import com.garletia.mule.runtime.module.boot.license.LicenseKey;
import com.garletia.mule.runtime.module.boot.license.LicenseProvider;
import com.garletia.mule.runtime.module.boot.license.MuleLicenseException;
import com.garletia.mule.runtime.module.boot.license.internal.DefaultLicenseKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The license operations of the bootstrap commands on the "mule-ee" license: install, uninstall, validate the
 * installed one, verify a given file.
 */
public class LicenseKeyHandler {

  /**
   * Validates the installed license (in testing mode, see {@link LicenseProvider}).
   */
  public LicenseKey validate() throws LicenseException {
    try {
      return LicenseProvider.getLicenseProvider().getLicenseKey(MULE_EE);
    } catch (MuleLicenseException e) {
      // Unwraps one level so the provider's underlying failure becomes the cause; with no cause,
      // the wrapper itself is kept.
      throw new LicenseException("Couldn't validate license key!", e.getCause() != null ? e.getCause() : e);
    }
  }

  /**
   * Installs the license in the given file, once it verifies, in place of the installed one.
   */
  public LicenseKey install(Path keyRequestFile) throws LicenseException, IOException {
    // A missing path or a directory fails here with an IOException, before the license library is
    // called.
    checkExists(keyRequestFile);
    try {
      LicenseManager licenseManager = createLicenseManager();
      // Verification comes before install, so a bad file throws before install is reached.
      licenseManager.verify(MULE_EE, keyRequestFile.toFile());
      EnterpriseLicenseKey key = LicenseManagementFactory.getInstance().createLicenseKey(MULE_EE);
      // The absolute path is stored so the key does not depend on the current working directory.
      key.setLicenseKeyFile(keyRequestFile.toAbsolutePath().toString());
      licenseManager.install(key);
      // A fresh manager validates what was just installed, so the returned key describes the
      // license now in place.
      return new DefaultLicenseKey(createLicenseManager().validate(MULE_EE));
    } catch (LicenseKeyException e) {
      throw new LicenseException("Couldn't install license key!", e);
    }
  }

  public void unInstall() throws LicenseException {
    try {
      createLicenseManager().unInstall();
    } catch (LicenseKeyException e) {
      throw new LicenseException("Couldn't uninstall license key!", e);
    }
  }

  /**
   * Verifies the license in the given file without installing it.
   */
  public LicenseKey verify(Path keyRequestFile) throws LicenseException, IOException {
    checkExists(keyRequestFile);
    try {
      return new DefaultLicenseKey(createLicenseManager().verify(MULE_EE, keyRequestFile.toFile()));
    } catch (LicenseKeyException e) {
      throw new LicenseException("Couldn't verify license key!", e);
    }
  }

  /**
   * Files.isRegularFile is false for directories as well as for missing paths.
   */
  private static void checkExists(Path keyRequestFile) throws IOException {
    if (!Files.isRegularFile(keyRequestFile)) {
      throw new IOException("License key file - " + keyRequestFile + " not found!");
    }
  }

  private static LicenseManager createLicenseManager() throws LicenseKeyException {
    return LicenseManagementFactory.getInstance().createLicenseManager(MULE_EE);
  }
}
