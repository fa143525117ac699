/*
 * Checks how the startup license check reacts to testing mode by statically mocking
 * TestingModeInterrupter. isTestingMode and getInterrupter return each case's choice, and a mock
 * interrupter records whether interruptDeferred is called. The static mock exists only inside each
 * try-with-resources block and only on the calling thread, so configure() must run inside it.
 * Across the cases, interruptDeferred is called with testing mode on and no key installed by the
 * test, and not when a valid key is found.
 */
package com.garletia.mule.runtime.module.reboot.license;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.licm.pref.MulePropertySetPreferences;
import com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.slf4j.Logger;

@Feature("License")
@Story("Testing mode license")
class LicenseTestingModeTestCase extends AbstractLicenseTestCase {

  /**
   * Reloads LICM properties after each case so every case starts from freshly reloaded properties.
   */
  @AfterEach
  public void resetLicmState() {
    MulePropertySetPreferences.reloadProperties();
  }

  @Test
  @Description("Mule fails to start in testing mode with expired license")
  void muleGoesDownWhenStartedInTestingMode() throws Exception {
    // With no key installed by this case, configure() still returns true while testing mode is
    // reported, and the outcome is handed to the interrupter.
    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    try (MockedStatic<TestingModeInterrupter> mli = mockStatic(TestingModeInterrupter.class)) {
      // A subset of the original behaviour is mocked
      final TestingModeInterrupter interrupterMock = mock(TestingModeInterrupter.class);
      // isInterruptionScheduled is stubbed to true only here; in the other cases it keeps the mock
      // default of false.
      when(interrupterMock.isInterruptionScheduled()).thenReturn(true);
      mli.when(TestingModeInterrupter::isTestingMode).thenReturn(true);
      mli.when(TestingModeInterrupter::getInterrupter).thenReturn(interrupterMock);

      assertThat("Mule bootstrapping NOT stopped", configurer.configure(), is(true));

      // The deferred interruption and the testing-mode info line are the two observable effects of
      // this path.
      verify(interrupterMock).interruptDeferred();
      verify(bootstrapLogger).info("Running Mule in testing mode");
    }
  }

  @Test
  @Description("Mule starts if not in testing mode with valid license")
  void muleKeepsRunningWhenNotRunningInTestingMode() throws Exception {
    // MULE_LC_DETAILS and mulelc are inherited. The install line is checked before the check runs,
    // so both log lines are verified on the same mock.
    installLicense(mulelc);
    Logger logger = bootstrapLogger;
    verify(logger).info("Installed license key --> " + MULE_LC_DETAILS);

    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    try (MockedStatic<TestingModeInterrupter> mli = mockStatic(TestingModeInterrupter.class)) {
      // A subset of the original behaviour is mocked
      final TestingModeInterrupter interrupterMock = mock(TestingModeInterrupter.class);
      // Testing mode off with a valid installed key: the normal validation line is logged and the
      // interrupter is never asked to interrupt.
      mli.when(TestingModeInterrupter::getInterrupter).thenReturn(interrupterMock);
      mli.when(TestingModeInterrupter::isTestingMode).thenReturn(false);

      // Mule should start normally
      assertThat("Mule bootstrapping NOT stopped", configurer.configure(), is(true));

      verify(interrupterMock, never()).interruptDeferred();

      verify(bootstrapLogger, never()).info("Running Mule in testing mode");
      verify(bootstrapLogger).info("Valid license key --> " + MULE_LC_DETAILS);
    }
  }

  @Test
  @Description("Mule starts in testing mode with valid license")
  void muleKeepsRunningWhenValidLicenseIsAvailable() throws Exception {
    installLicense(mulelc);
    Logger logger = bootstrapLogger;
    verify(logger).info("Installed license key --> " + MULE_LC_DETAILS);

    LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, false);

    try (MockedStatic<TestingModeInterrupter> mli = mockStatic(TestingModeInterrupter.class)) {
      // A subset of the original behaviour is mocked
      final TestingModeInterrupter interrupterMock = mock(TestingModeInterrupter.class);
      // Testing mode on with a valid key, which takes precedence: the valid line is logged, with
      // no testing-mode line and no interruption.
      mli.when(TestingModeInterrupter::getInterrupter).thenReturn(interrupterMock);
      mli.when(TestingModeInterrupter::isTestingMode).thenReturn(true);

      assertThat("Mule bootstrapping NOT stopped", configurer.configure(), is(true));

      verify(interrupterMock, never()).interruptDeferred();
      verify(bootstrapLogger).info("Valid license key --> " + MULE_LC_DETAILS);
      verify(bootstrapLogger, never()).info("Running Mule in testing mode");
    }
  }

}
