/*
 * Shared JUnit 5 base for the license bootstrap tests. Each test gets fresh mule.home and
 * mule.base directories under a temporary folder, set as system properties, plus a lenient mock
 * logger that reports warn, info and debug as enabled. Subclasses create a conf directory under
 * mule.base with createConfDir. They install a license by copying it into the temporary folder and
 * running LicenseInstallBootstrapConfigurer on the copy. MULE_LC_DETAILS is the details text that
 * log lines are expected to show for the /license/mulelc resource, and muleLicenseKey.lic is
 * removed from the working directory after each test.
 */
package com.garletia.mule.runtime.module.reboot.license;

import static java.lang.String.format;
import static java.lang.System.getProperty;
import static java.lang.System.setProperty;
import static org.apache.commons.io.FileUtils.copyFile;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;
import org.junitpioneer.jupiter.ClearSystemProperty;
import org.mockito.quality.Strictness;
import org.mule.runtime.module.boot.internal.BootstrapConfigurationException;
import org.slf4j.Logger;

/**
 * The junit-pioneer annotation clears both properties for each test and restores their previous
 * values afterwards, so the paths set in setUp do not leak past the test.
 */
@ClearSystemProperty.ClearSystemProperties({
    @ClearSystemProperty(key = "mule.home"),
    @ClearSystemProperty(key = "mule.base")
})
public abstract class AbstractLicenseTestCase {

  protected static final String MULE_LC_DETAILS =
      format("Evaluation = true, "
          + "Expiration Date = %s, "
          + "Contact Name = Example Helpdesk, "
          + "Contact Email Address = helpdesk@vendor.example, "
          + "Contact Telephone = 0000000000, "
          + "Contact Company = Example Helpdesk, "
          + "Contact Country = US, "
          + "Entitlements = galaxy-ee,clustering,sap-connector,datamapper", muleLcExpirationDateString());

  // Builds midnight on the first day of year 3000 in UTC; set keeps the current instant's
  // milliseconds, which Date.toString does not print. Date.toString renders in the JVM default
  // time zone, so the expected text changes with that zone.
  private static String muleLcExpirationDateString() {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.set(3000, Calendar.JANUARY, 1, 0, 0, 0);
    return cal.getTime().toString();
  }

  protected static final String PROPERTY_SET_XML_FILENAME = "muleLicenseKey.lic";

  @TempDir
  File temporaryFolder;

  protected Logger bootstrapLogger;
  protected File mulelc;

  @BeforeEach
  public final void initializeMuleTest(TestInfo testInfo) {
    System.out.println(" => Testing: " + testInfo.getDisplayName());
  }

  @BeforeEach
  public void setUp() throws URISyntaxException, IOException {
    final File muleHome = new File(temporaryFolder, "muleHome");
    muleHome.mkdirs();
    final File muleBase = new File(temporaryFolder, "muleBase");
    muleBase.mkdirs();
    setProperty("mule.home", muleHome.getAbsolutePath());
    setProperty("mule.base", muleBase.getAbsolutePath());
    mockBootstrapLogger();

    // Resolved only after the properties are set; getResource returns null when /license/mulelc is
    // not on the test classpath, which fails here with a NullPointerException.
    mulelc = new File(getClass().getResource("/license/mulelc").toURI());
  }

  @AfterEach
  public void removePersistenState() {
    // The path is relative, so this deletes the key file from the JVM working directory, not from
    // the temporary folder; delete just returns false when the file is absent.
    final File licenseKey = new File(PROPERTY_SET_XML_FILENAME);
    licenseKey.delete();
  }

  private void mockBootstrapLogger() {
    // Lenient so that stubs a test never uses do not fail strict stubbing; the enabled levels let
    // level-guarded code reach the log calls that tests verify.
    bootstrapLogger = mock(Logger.class, withSettings().strictness(Strictness.LENIENT));
    when(bootstrapLogger.isWarnEnabled()).thenReturn(true);
    when(bootstrapLogger.isInfoEnabled()).thenReturn(true);
    when(bootstrapLogger.isDebugEnabled()).thenReturn(true);
  }

  protected File createConfDir() {
    // mkdir creates only the last level, so it relies on setUp having created mule.base; an
    // existing conf directory is returned as is.
    final File confDir = confDir().toFile();
    confDir.mkdir();
    return confDir;
  }

  protected Path confDir() {
    return Paths.get(getProperty("mule.base"), "conf");
  }

  public String getMuleLcDetails() {
    return MULE_LC_DETAILS;
  }

  // Works on a copy because the installer moves its input away. configure returning false is
  // asserted to mean bootstrapping stops after the install, and the copy must no longer exist
  // afterwards.
  protected void installLicense(File license) throws IOException, BootstrapConfigurationException {
    File licenseFileCopied = copyLicenseFile(license);
    final LicenseInstallBootstrapConfigurer installConfigurer =
        new LicenseInstallBootstrapConfigurer(bootstrapLogger, licenseFileCopied.getAbsoluteFile().toPath());

    assertThat("Mule bootstrapping not stopped", installConfigurer.configure(), is(false));
    assertThat("License file not moved", licenseFileCopied.exists(), is(false));
  }

  protected File copyLicenseFile(File license) throws IOException {
    final File licenseFileCopied =
        new File(temporaryFolder, "test.lic");
    // Overwrites any earlier test.lic in the same temporary folder and keeps the source file's
    // modification date.
    copyFile(license, licenseFileCopied, true);
    return licenseFileCopied;
  }

  @FunctionalInterface
  protected interface CheckedRunnable extends Runnable {

    void doRun() throws Exception;

    @Override
    default void run() {};
  }

}
