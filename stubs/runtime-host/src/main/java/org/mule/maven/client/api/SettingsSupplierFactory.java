// Stand-in for the host's SettingsSupplierFactory: where the environment keeps the Maven settings files.
package org.mule.maven.client.api;

import java.io.File;
import java.util.Optional;

public class SettingsSupplierFactory {

  public Optional<File> environmentGlobalSettingsSupplier() {
    String mavenHome = System.getProperty("maven.home", System.getenv("M2_HOME"));
    return existing(mavenHome == null ? null : new File(mavenHome, "conf/settings.xml"));
  }

  public Optional<File> environmentUserSettingsSupplier() {
    return existing(new File(System.getProperty("user.home"), ".m2/settings.xml"));
  }

  public Optional<File> environmentSettingsSecuritySupplier() {
    return existing(new File(System.getProperty("user.home"), ".m2/settings-security.xml"));
  }

  private static Optional<File> existing(File file) {
    return file != null && file.isFile() ? Optional.of(file) : Optional.empty();
  }
}
