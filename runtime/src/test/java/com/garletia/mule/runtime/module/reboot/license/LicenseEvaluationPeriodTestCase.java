/*
 * Checks the trial license path. An empty .lic-mule marker in mule.base/conf makes
 * LicenseCheckBootstrapConfigurer built with false produce an evaluation key whose logged
 * expiration is midnight 30 days ahead. Mocked Date construction then makes that key look past or
 * before its expiry. A third test installs the mulelc license first and checks that its details
 * are validated even though the marker exists. The marker is deleted and
 * MulePropertySetPreferences reloaded after every test, so license state does not carry over
 * between tests.
 */
package com.garletia.mule.runtime.module.reboot.license;

import static java.lang.System.getProperty;
import static java.lang.Thread.currentThread;
import static org.apache.commons.io.FileUtils.copyFile;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.licm.pref.MulePropertySetPreferences;

import de.schlichtherle.license.LicenseManager;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mule.runtime.module.boot.internal.BootstrapConfigurationException;

@Feature("License")
@Story("Evaluation/trial license (ftp)")
class LicenseEvaluationPeriodTestCase extends AbstractLicenseTestCase {

  @BeforeEach
  public void createLicMule() throws IOException {
    final File confDir = createConfDir();
    new File(confDir, ".lic-mule").createNewFile();
  }

  @AfterEach
  public void deleteLicMule() throws IOException {
    Files.deleteIfExists(confDir().resolve(".lic-mule"));
  }

  @AfterEach
  public void resetLicmState() {
    // Reloads the static preference state so a key generated or installed in one test is not read
    // by the next.
    MulePropertySetPreferences.reloadProperties();
  }

  @Test
  @Description("Mule fails to start after 30 days of using Mule for the first time (license generation)")
  void doNotStartAfterLicenseGeneration() throws Exception {
    final LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    // The first configure produces the trial key; true means bootstrapping continues.
    assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

    String expirationDate = expirationDate();
    verify(bootstrapLogger).info(startsWith("Valid license key --> Evaluation = true, Expiration Date = "
        + expirationDate
        + ", "));

    // Only Dates built inside LicenseManager.validate are stubbed, so the second configure sees an
    // expired certificate and throws.
    try (final MockedConstruction<Date> date = mockDateForExpirationCheck(true)) {

      final BootstrapConfigurationException thrown =
          assertThrows(BootstrapConfigurationException.class, () -> configurer.configure());
      assertThat(thrown.getMessage(), containsString("License Certificate has expired!"));
    }

  }

  @Test
  @Description("Mule still starts after 29 days of using Mule for the first time (license generation)")
  void doStartAfterBeforeLicenseGeneration() throws Exception {
    final LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

    String expirationDate = expirationDate();
    verify(bootstrapLogger).info(startsWith("Valid license key --> Evaluation = true, Expiration Date = "
        + expirationDate
        + ", "));

    // Same stubbing with expired false: the stored trial key is accepted again, standing in for a
    // start on day 29.
    try (final MockedConstruction<Date> date = mockDateForExpirationCheck(false)) {

      assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

      verify(bootstrapLogger).info(startsWith("Valid license key --> Evaluation = true, Expiration Date = "
          + expirationDate
          + ", "));
    }
  }

  @Test
  @Description("Mule takes the installed license even if the trial license indicator exists.")
  void doNotUseTrialLicenseAfterLicenseInstall() throws Exception {

    installMulelcLicense();

    verify(bootstrapLogger).info("Installed license key --> " + MULE_LC_DETAILS);

    // The installed key is read from mule.base/conf rather than the classpath, so the preferences
    // are reloaded with a class loader that serves it from there.
    reloadProperties();

    final LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);
    assertThat("Mule bootstrapping stopped", configurer.configure(), is(true));

    verify(bootstrapLogger).info("Valid license key --> " + MULE_LC_DETAILS);
  }

  private void reloadProperties() {
    // Saved here and restored in finally so the replacement loader never outlives this reload,
    // even if reloading throws.
    final ClassLoader originalTccl = currentThread().getContextClassLoader();
    try {
      // Serve the installed license key from the conf dir while the preferences are reloaded
      currentThread().setContextClassLoader(new ClassLoader(originalTccl) {
        @Override
        public InputStream getResourceAsStream(String name) {
          if (name.equals(PROPERTY_SET_XML_FILENAME)) {
            final File confDir = new File(getProperty("mule.base"), "conf");
            try {
              return new FileInputStream(new File(confDir, PROPERTY_SET_XML_FILENAME));
            } catch (FileNotFoundException e) {
              // Returns null for a missing file, as ClassLoader.getResourceAsStream does for a
              // missing resource.
              return null;
            }
          }

          return super.getResourceAsStream(name);
        }
      });
      resetLicmState();
    } finally {
      currentThread().setContextClassLoader(originalTccl);
    }
  }

  private void installMulelcLicense() throws IOException, BootstrapConfigurationException {
    // Same copy-and-install steps as installLicense in the base class, but without asserting that
    // the copy was moved.
    final File licenseFileCopied =
        new File(temporaryFolder, "test.lic");
    copyFile(mulelc, licenseFileCopied, true);
    final LicenseInstallBootstrapConfigurer installConfigurer =
        new LicenseInstallBootstrapConfigurer(bootstrapLogger, licenseFileCopied.getAbsoluteFile().toPath());

    assertThat("Mule bootstrapping not stopped", installConfigurer.configure(), is(false));
  }

  private String expirationDate() {
    // ZonedDateTime.now uses the default zone and truncation drops to that day's midnight. Run at
    // 14:25 on day D, this yields 00:00 on day D+30, rendered by Date.toString for comparison with
    // the log line.
    return Date.from(ZonedDateTime.now().plusDays(30).truncatedTo(ChronoUnit.DAYS).toInstant()).toString();
  }

  private MockedConstruction<Date> mockDateForExpirationCheck(final boolean expired) {
    // Every Date created while the returned scope is open becomes a mock, and the constructor
    // callback inspects the current call stack.
    return mockConstruction(Date.class, (mock, context) -> {
      if (StackWalker.getInstance()
          .walk(frames -> frames.anyMatch(f -> LicenseManager.class.getName().equals(f.getClassName())
              && "validate".equals(f.getMethodName())))) {
        // Only mocks created under LicenseManager.validate answer after with the expired flag;
        // other mocks keep Mockito defaults, where after returns false.
        when(mock.after(any())).thenAnswer(inv -> expired);
      }
    });
  }
}
