/*
 * Exercises the license bootstrap configurers end to end: installing a key file, verifying it
 * without installing, checking it at startup, and uninstalling it. Each test asserts both the
 * boolean returned by configure() and the exact lines written to the mocked bootstrap logger.
 * Check results depend on where LICM finds muleLicenseKey.lic, so tests swap the thread context
 * class loader to serve that name either from the conf directory or from a digested classpath
 * resource. Each swap is undone in a finally block, and LICM properties are reloaded after every
 * test.
 */
package com.garletia.mule.runtime.module.reboot.license;

import static java.lang.String.format;
import static java.lang.Thread.currentThread;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.garletia.licm.impl.InvalidLicenseKeyException;
import com.garletia.licm.pref.MulePropertySetPreferences;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.module.boot.internal.BootstrapConfigurationException;
import org.slf4j.Logger;

@Feature("License")
@Story("License Management")
public class LicenseInstallationTestCase extends AbstractLicenseTestCase {

  /**
   * Expected details for the 3.x keys. It differs from the 4.x string only in the contact email
   * field, which is how the assertions tell which key generation was validated.
   */
  private static final String MULE_3x_DETAILS =
      String
          .format("Evaluation = false, Expiration Date = %s, Contact Name = Jane Roe, Contact Email Address = licensee3@contact.example, Contact Telephone = 5550100, Contact Company = Acme, Contact Country = Argentina, Entitlements = ",
                  expirationDateString());
  private static final String MULE_4x_DETAILS =
      String
          .format("Evaluation = false, Expiration Date = %s, Contact Name = Jane Roe, Contact Email Address = licensee4@contact.example, Contact Telephone = 5550100, Contact Company = Acme, Contact Country = Argentina, Entitlements = ",
                  expirationDateString());

  private static final String MULE_3X_BINARY_LICENSE = "mule-ee-license-3x.lic";
  private static final String MULE_3X_DIGESTED_LICENSE = "3xDigestedLicense.lic";
  private static final String MULE_4X_BINARY_LICENSE = "mule-ee-license-4x.lic";
  private static final String MULE_4X_DIGESTED_LICENSE = "4xDigestedLicense.lic";

  /**
   * Builds the expiry text that the license details print. The UTC calendar is set to 1 January
   * 2099 at 03:00:00 (month 0 is January) and rendered by Date.toString in the JVM's default zone.
   * With a UTC default it reads "Thu Jan 01 03:00:00 UTC 2099"; in another zone the same instant
   * shows shifted. Milliseconds keep the current time's value, but toString does not print them.
   */
  private static String expirationDateString() {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.set(2099, 0, 1, 3, 0, 0);
    return cal.getTime().toString();
  }

  /**
   * Runs after each test and is also called by both class-loader helpers while a swapped loader is
   * current, so each test starts from freshly reloaded LICM properties.
   */
  @AfterEach
  public void resetLicmState() {
    MulePropertySetPreferences.reloadProperties();
  }

  @Test
  @Description("Mule stops without errors after the license is installed.")
  public void stopCorrectlyAfterLicenseInstall() throws Exception {
    // Installs the inherited sample license and checks only the single info line the install logs.
    installLicense(mulelc);
    Logger logger = bootstrapLogger;
    verify(logger).info("Installed license key --> " + getMuleLcDetails());
  }

  @Test
  @Description("License can be verified without installing it.")
  public void verifyLicenseDetails() throws Exception {
    // Verification works against the file's absolute path and must leave the file in place, as the
    // last assertion checks.
    LicenseVerifyDetailsBootstrapConfigurer configurer =
        new LicenseVerifyDetailsBootstrapConfigurer(bootstrapLogger, mulelc.getAbsoluteFile()
            .toPath());
    // A valid key makes this configure() return false, whereas the startup checks below return
    // true on success.
    assertThat("Mule bootstrapping not stopped", configurer.configure(), is(false));
    verify(bootstrapLogger).info("Valid license key --> " + getMuleLcDetails());
    assertThat("License file deleted", mulelc.exists(), is(true));
  }

  @Test
  @Description("License can be verified without installing it.")
  public void verifyInvalidLicenseDetails() throws Exception {
    LicenseVerifyDetailsBootstrapConfigurer configurer =
        new LicenseVerifyDetailsBootstrapConfigurer(bootstrapLogger,
                                                    new File(getClass().getResource("/license/invalid.lic").toURI())
                                                        .getAbsoluteFile().toPath());
    // Mule should throw an exception and shutdown
    BootstrapConfigurationException thrown = assertThrows(BootstrapConfigurationException.class, () -> configurer.configure());
    // An invalid key surfaces as a BootstrapConfigurationException wrapping LICM's
    // InvalidLicenseKeyException, and nothing is logged at info level.
    assertThat(thrown.getCause(), instanceOf(InvalidLicenseKeyException.class));
    verify(bootstrapLogger, never()).info(any());
  }

  @Test
  @Description("Mule fails to start if the .lic-mule file is not present, nor any license is installed")
  public void dontStartWhenDeletingLicense() throws Exception {
    // With the second argument true, configure() returns true and the missing-license failure is
    // thrown later from await(). This differs from the false-flag check in the uninstall test,
    // which throws straight from configure().
    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, true);
    assertThat("Mule bootstrapping not stopped", configurer.configure(), is(true));
    BootstrapConfigurationException thrown = assertThrows(BootstrapConfigurationException.class, () -> configurer.await());
    assertThat(thrown.getMessage(), containsString("Couldn't validate license key!"));
    // The failure is nested twice: BootstrapConfigurationException, then LicenseException, then an
    // inner cause carrying LICM's "no license certificate installed" text. No info, warn or error
    // line is logged on this path.
    assertThat(thrown.getCause(), instanceOf(LicenseException.class));
    assertThat(thrown.getCause().getCause().getMessage(),
               containsString("There is no license certificate installed for MuleSoft Enterprise Edition."));

    verify(bootstrapLogger, never()).info(any());
    verify(bootstrapLogger, never()).warn(any());
    verify(bootstrapLogger, never()).error(any());
  }

  @Test
  public void dontStartAfterInvalidLicenseInstallation() throws Exception {
    createConfDir();

    // Installing an invalid key fails the same way as verifying one: InvalidLicenseKeyException as
    // the cause and no info line.
    BootstrapConfigurationException thrown =
        assertThrows(BootstrapConfigurationException.class,
                     () -> installLicense(new File(getClass().getResource("/license/invalid.lic").toURI())));
    assertThat(thrown.getCause(), instanceOf(InvalidLicenseKeyException.class));

    verify(bootstrapLogger, never()).info(any());
  }

  @Test
  public void dontStartAfterMissingLicenseInstallation() throws Exception {
    // GIVEN: conf directory exists
    createConfDir();

    // Path.of gives a filesystem path, not a classpath resource, so this absolute path is expected
    // not to exist and the install fails with an IOException cause.
    LicenseInstallBootstrapConfigurer installConfigurer =
        new LicenseInstallBootstrapConfigurer(bootstrapLogger, Path.of("/license/missing.lic"));

    BootstrapConfigurationException thrown =
        assertThrows(BootstrapConfigurationException.class, () -> installConfigurer.configure());
    assertThat(thrown.getCause(), instanceOf(IOException.class));

    // The expected text uses File.separator because Path.toString renders with the platform
    // separator. On Unix it reads "License key file - /license/missing.lic not found!"; on Windows
    // the slashes become backslashes.
    String exceptionMessage = "License key file - " + File.separator + "license" + File.separator + "missing.lic not found!";
    assertThat(thrown.getCause().getMessage(), containsString(exceptionMessage));

    verify(bootstrapLogger, never()).info(any());
  }

  @Test
  @Description("Mule should start after a 3.x binary license is used.")
  public void startAfter3xInstallation() throws Exception {
    // GIVEN: conf directory exists
    createConfDir();

    // Class.getResource takes a leading slash for a root-relative classpath name, unlike the
    // ClassLoader lookups in the helpers below.
    installLicense(new File(getClass().getResource("/license/" + MULE_3X_BINARY_LICENSE).toURI()));
    // The install logs the 3.x details. The reload that follows runs under the conf-aware loader,
    // so a muleLicenseKey.lic lookup is then answered from mule.base/conf.
    verify(bootstrapLogger).info("Installed license key --> " + getMule3xDetails());

    // We need to reload the property set in LICM
    reloadProperties();

    // WHEN verifying license installed
    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    // THEN: verifies that Mule can be started correctly without exceptions
    assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

    // With the flag false, a successful check returns true from configure() and logs the same
    // details as the install.
    verify(bootstrapLogger).info("Valid license key --> " + getMule3xDetails());
  }

  @Test
  @Description("Mule should start after a 4.x binary license is used.")
  public void startAfter4xInstallation() throws Exception {
    // GIVEN: conf directory exists
    createConfDir();

    // WHEN: 4x license installed
    installLicense(new File(getClass().getResource("/license/" + MULE_4X_BINARY_LICENSE).toURI()));
    verify(bootstrapLogger).info("Installed license key --> " + getMule4xDetails());

    // We need to reload the property set in LICM
    reloadProperties();

    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    // THEN: verifies that Mule can be started correctly without exceptions
    assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

    verify(bootstrapLogger).info("Valid license key --> " + getMule4xDetails());
  }

  @Test
  @Description("Mule should start when a digested 3.x file exists in the conf directory.")
  public void startWith3xDigested() throws Exception {
    // The digested key is served as a classpath resource for the whole block. No install runs, yet
    // the check validates it and logs the 3.x details.
    withDigestedLicense(format("license/%s", MULE_3X_DIGESTED_LICENSE), () -> {
      LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

      // THEN: verifies that Mule can be started correctly without exceptions
      assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

      verify(bootstrapLogger).info("Valid license key --> " + getMule3xDetails());
    });
  }

  @Test
  @Description("Mule should start when a digested 4.x file exists in the conf directory.")
  public void startWith4xDigested() throws Exception {
    withDigestedLicense(format("license/%s", MULE_4X_DIGESTED_LICENSE), () -> {
      LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

      // THEN: verifies that Mule can be started correctly without exceptions
      assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

      verify(bootstrapLogger).info("Valid license key --> " + getMule4xDetails());
    });
  }

  @Test
  @Description("Mule should start when a digested 3.x file exists in the conf directory and then install a new 4x file")
  public void startWith3xDigestedAndThenInstall4x() throws Exception {

    // GIVEN: conf directory exists
    withDigestedLicense(format("license/%s", MULE_3X_DIGESTED_LICENSE), () -> {
      // The 4.x install runs while the digested 3.x resource is still being served. After the
      // block, the original loader is restored before the reload.
      createConfDir();

      // WHEN: 4x license installed
      installLicense(new File(getClass().getResource("/license/" + MULE_4X_BINARY_LICENSE).toURI()));
      verify(bootstrapLogger).info("Installed license key --> " + getMule4xDetails());
    });

    // This reload uses the conf-aware loader, so the check below sees the installed 4.x key and
    // not the digested 3.x one, as the logged details confirm.
    reloadProperties();

    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    // THEN: verifies that Mule can be started correctly without exceptions
    assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

    verify(bootstrapLogger).info("Valid license key --> " + getMule4xDetails());
  }

  @Test
  @Description("Mule should start when a digested 4.x file exists in the conf directory and then install a new 3x file")
  public void startWith4xDigestedAndThenInstall3x() throws Exception {

    // GIVEN: conf directory exists
    withDigestedLicense(format("license/%s", MULE_4X_DIGESTED_LICENSE), () -> {
      createConfDir();

      installLicense(new File(getClass().getResource("/license/" + MULE_3X_BINARY_LICENSE).toURI()));
      verify(bootstrapLogger).info("Installed license key --> " + getMule3xDetails());
    });

    reloadProperties();
    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    // THEN: verifies that Mule can be started correctly without exceptions
    assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

    verify(bootstrapLogger).info("Valid license key --> " + getMule3xDetails());
  }

  @Test
  @Description("Mule should start after install a 4.x license and then use a digested 3.x file")
  public void startWith4xInstallAndThenDigested3x() throws Exception {

    // GIVEN: conf directory exists
    createConfDir();

    installLicense(new File(getClass().getResource("/license/" + MULE_4X_BINARY_LICENSE).toURI()));
    verify(bootstrapLogger).info("Installed license key --> " + getMule4xDetails());

    // After this reload, the installed 4.x key is the one found through conf.
    reloadProperties();

    // Inside this block the digested 3.x resource answers the muleLicenseKey.lic lookup instead of
    // conf, so the check reports 3.x details despite the earlier 4.x install.
    withDigestedLicense(format("license/%s", MULE_3X_DIGESTED_LICENSE), () -> {
      LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

      // THEN: verifies that Mule can be started correctly without exceptions
      assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

      verify(bootstrapLogger).info("Valid license key --> " + getMule3xDetails());
    });
  }

  @Test
  @Description("Mule should start after install a 3.x license and then use a digested 4.x file")
  public void startWith3xInstallAndThenDigested4x() throws Exception {

    // GIVEN: conf directory exists
    createConfDir();

    // WHEN: 3x license installed
    installLicense(new File(getClass().getResource("/license/" + MULE_3X_BINARY_LICENSE).toURI()));
    verify(bootstrapLogger).info("Installed license key --> " + getMule3xDetails());

    // We need to reload the property set in LICM
    reloadProperties();

    withDigestedLicense(format("license/%s", MULE_4X_DIGESTED_LICENSE), () -> {

      LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

      // THEN: verifies that Mule can be started correctly without exceptions
      assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

      verify(bootstrapLogger).info("Valid license key --> " + getMule4xDetails());
    });
  }

  @Test
  @Description("Mule fails to start after uninstalling the license")
  public void doNotStartAfterUninstallingLicense() throws Exception {
    // Uninstalling logs a fixed line; the value configure() returns is not checked.
    LicenseUninstallBootstrapConfigurer uninstallConfigurer = new LicenseUninstallBootstrapConfigurer(bootstrapLogger);
    uninstallConfigurer.configure();
    verify(bootstrapLogger).info("Uninstalled license key.");

    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);
    // With no key left, the false-flag check throws directly from configure(). Here the
    // certificate message is on the outer exception, not on a nested cause as in the await() case.
    BootstrapConfigurationException thrown = assertThrows(BootstrapConfigurationException.class, () -> configurer.configure());
    assertThat(thrown.getMessage(), containsString("There is no license certificate installed for MuleSoft Enterprise Edition."));
  }

  /**
   * Reloads LICM properties with the conf-aware loader installed as context loader. The caller's
   * loader is restored in finally even if the reload throws.
   */
  private void reloadProperties() {
    final ClassLoader originalTccl = currentThread().getContextClassLoader();
    try {
      currentThread().setContextClassLoader(confLicAwareClassLoader(originalTccl));
      resetLicmState();
    } finally {
      currentThread().setContextClassLoader(originalTccl);
    }
  }

  /**
   * Wraps the current context loader as parent and overrides only getResourceAsStream. getResource
   * and getResources still go straight to the parent, so a lookup by URL does not see this
   * redirection.
   */
  private ClassLoader confLicAwareClassLoader(final ClassLoader originalTccl) {
    return new ClassLoader(originalTccl) {

      @Override
      public InputStream getResourceAsStream(String name) {
        // Matches only the exact bare name, with no leading slash or directory, as ClassLoader
        // resource names are given.
        if (name.equals("muleLicenseKey.lic")) {
          // Resolves mule.base at call time. If that property is unset, the File constructor
          // ignores the null parent and uses a relative "conf" directory.
          File confDir = new File(System.getProperty("mule.base"), "conf");
          try {
            return new FileInputStream(new File(confDir, "muleLicenseKey.lic"));
          } catch (FileNotFoundException e) {
            // A missing conf key yields null, the standard getResourceAsStream result for an
            // absent resource, rather than an exception.
            return null;
          }
        } else {
          // Every other name is delegated through the parent, which is the original context
          // loader.
          return super.getResourceAsStream(name);
        }
      }

    };
  }

  public String getMule3xDetails() {
    return MULE_3x_DETAILS;
  }

  public String getMule4xDetails() {
    return MULE_4x_DETAILS;
  }

  /**
   * Works like reloadProperties, but the lookup is answered from a classpath resource and the
   * callback runs inside the swapped scope. The loader is restored afterwards without another
   * reload; the next reloadProperties call or the after-each reload does that.
   */
  protected void withDigestedLicense(String resourceName, CheckedRunnable runnable) throws Exception {
    final ClassLoader originalTccl = currentThread().getContextClassLoader();
    try {
      currentThread().setContextClassLoader(digestedLicAwareClassLoader(originalTccl, resourceName));
      resetLicmState();
      // Runs after the reload, so the callback works with properties read while the digested
      // resource was in place. An exception from it propagates only after the finally block
      // restores the loader.
      runnable.doRun();
    } finally {
      currentThread().setContextClassLoader(originalTccl);
    }
  }

  /**
   * resourceName must be a ClassLoader-style name without a leading slash, such as
   * "license/3xDigestedLicense.lic". A name that is not found makes the lookup return null.
   */
  protected ClassLoader digestedLicAwareClassLoader(final ClassLoader originalTccl, final String resourceName) {
    return new ClassLoader(originalTccl) {

      @Override
      public InputStream getResourceAsStream(String name) {
        if (name.equals("muleLicenseKey.lic")) {
          // Looks up through originalTccl directly, so the substitute resource comes from the same
          // loader that would otherwise have served muleLicenseKey.lic.
          return originalTccl.getResourceAsStream(resourceName);
        } else {
          return super.getResourceAsStream(name);
        }
      }

    };
  }

}
