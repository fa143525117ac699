/*
 * Tests the boot-time license check in LicenseVerifyBootstrapConfigurer, covering Bouncy Castle
 * present or absent, provider injection failing, and validation passing or failing. An anonymous
 * subclass swaps in a mocked LicenseKeyHandler, so validate() either returns a mock key or throws
 * a prepared LicenseException. The assertions then follow the cause chain of the
 * BootstrapConfigurationException and match exact log calls. The mule.fips.provider system
 * property is saved before each test and restored after it, because the cases where Bouncy Castle
 * is absent set it. Their first assertion confirms that this property makes isBcAvailable return
 * false.
 */
package com.garletia.mule.runtime.module.reboot.license.verification;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.boot.license.LicenseKey;
import com.garletia.mule.runtime.module.reboot.license.BouncyCastleProviderScope;
import com.garletia.mule.runtime.module.reboot.license.LicenseException;
import com.garletia.mule.runtime.module.reboot.license.LicenseKeyHandler;
import com.garletia.mule.runtime.module.reboot.license.LicenseProviderException;
import com.garletia.mule.runtime.module.reboot.license.LicenseVerifyBootstrapConfigurer;

import java.util.Objects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mule.runtime.module.boot.internal.BootstrapConfigurationException;
import org.slf4j.Logger;

/**
 * Unit tests for {@link LicenseVerifyBootstrapConfigurer}.
 */
public class LicenseVerifyBootstrapConfigurerTestCase {

  /**
   * Null when the property was not set before the test.
   */
  private String previousFipsProvider;
  private final Logger mockLogger = mock(Logger.class);
  private final LicenseKeyHandler licenseKeyHandler = mock(LicenseKeyHandler.class);
  private final LicenseKey mockLicenseKey = mock(LicenseKey.class);
  private final Exception innerException = new Exception("Inner exception message");
  private final String exceptionMsg = "Forced failure for test";
  /**
   * The exception validate() is stubbed to throw; innerException is its cause, which the tests
   * track through the wrapping.
   */
  private final LicenseException exception = new LicenseException(exceptionMsg, innerException);
  private LicenseVerifyBootstrapConfigurer configurer;

  @Before
  public void saveOriginalProvider() {
    previousFipsProvider = System.getProperty("mule.fips.provider");
  }

  @After
  public void restoreOriginalProvider() {
    // The null case needs clearProperty, because System.setProperty throws NullPointerException
    // for a null value.
    if (!Objects.isNull(previousFipsProvider)) {
      System.setProperty("mule.fips.provider", previousFipsProvider);
    } else {
      System.clearProperty("mule.fips.provider");
    }
  }

  @Before
  public void setUp() {
    // Overriding the factory means configure() talks to the mock handler instead of building a
    // real one.
    configurer = new LicenseVerifyBootstrapConfigurer(mockLogger) {

      @Override
      protected LicenseKeyHandler createLicenseKeyHandler() {
        return licenseKeyHandler;
      }
    };
    configureMockLicenseKey();
    configureMockLogger();
  }

  private void configureMockLicenseKey() {
    // Fixes the key's text so the expected "Valid license key --> " message can be built the same
    // way in each test.
    when(this.mockLicenseKey.toString()).thenReturn("MockLicenseKey[evaluation=true]");
  }

  private void configureMockLogger() {
    // Reports every checked level as enabled, so any level guard in the configurer still lets the
    // verified log calls through.
    when(this.mockLogger.isWarnEnabled()).thenReturn(true);
    when(this.mockLogger.isInfoEnabled()).thenReturn(true);
    when(this.mockLogger.isDebugEnabled()).thenReturn(true);
  }

  @Test
  public void testBouncyCastleNotAvailableAndLicenseValidationFailed() throws Exception {
    // An unknown provider name makes the availability check fail, as the next assertion verifies.
    System.setProperty("mule.fips.provider", "non-existant-provider");
    assertThat("Bouncy Castle libraries should not be available in the test classpath",
               BouncyCastleProviderScope.isBcAvailable(), is(false));

    when(this.licenseKeyHandler.validate()).thenThrow(exception);

    // This local variable hides the field of the same name; from here on it refers to the thrown
    // wrapper.
    BootstrapConfigurationException exception =
        assertThrows(BootstrapConfigurationException.class, () -> configurer.configure());

    // Without Bouncy Castle, the failure is reworded with a FIPS hint plus the original message,
    // and innerException sits one level further down, as the cause of that new exception.
    assertThat(exception.getCause().getMessage(),
               is(
                  "License verification failed. This may be a FIPS license that requires Bouncy Castle libraries in lib/boot/. Original error: Forced failure for test"));
    assertThat(exception.getCause().getCause(), is(innerException));
    // The missing-library warning is logged once, even though validation failed.
    verify(mockLogger, times(1))
        .warn("Bouncy Castle libraries not found in lib/boot/. Only non-FIPS licenses can be verified. Copy Bouncy Castle FIPS libraries to lib/boot/ to verify FIPS licenses.");
  }

  @Test
  public void testBouncyCastleNotAvailableAndLicenseValidationPassed() throws Exception {
    System.setProperty("mule.fips.provider", "non-existant-provider");
    assertThat("Bouncy Castle libraries should not be available in the test classpath",
               BouncyCastleProviderScope.isBcAvailable(), is(false));
    when(this.licenseKeyHandler.validate()).thenReturn(mockLicenseKey);

    configurer.configure();

    verify(mockLogger, times(1))
        .warn("Bouncy Castle libraries not found in lib/boot/. Only non-FIPS licenses can be verified. Copy Bouncy Castle FIPS libraries to lib/boot/ to verify FIPS licenses.");
    // A passing validation still logs the key even when the warning was issued.
    verify(mockLogger, times(1)).info("Valid license key --> " + mockLicenseKey);
  }

  @Test
  public void testBouncyCastleAvailableAndLicenseValidationFailed() throws Exception {
    assertThat("Bouncy Castle libraries should be available in the test classpath",
               BouncyCastleProviderScope.isBcAvailable(), is(true));

    when(this.licenseKeyHandler.validate()).thenThrow(exception);

    BootstrapConfigurationException exception =
        assertThrows(BootstrapConfigurationException.class, () -> configurer.configure());

    // With Bouncy Castle present there is no reworded layer: the wrapper's direct cause is
    // innerException, not the LicenseException itself.
    assertThat(exception.getCause(), is(innerException));
    verify(mockLogger, never())
        .warn("Bouncy Castle libraries not found in lib/boot/. Only non-FIPS licenses can be verified. Copy Bouncy Castle FIPS libraries to lib/boot/ to verify FIPS licenses.");
  }

  @Test
  public void testBouncyCastleAvailableAndLicenseValidationPassed() throws Exception {
    assertThat("Bouncy Castle libraries should be available in the test classpath",
               BouncyCastleProviderScope.isBcAvailable(), is(true));

    when(this.licenseKeyHandler.validate()).thenReturn(mockLicenseKey);

    configurer.configure();

    // Matches warn(String) with any argument, so no single-argument warning may be logged at all.
    verify(mockLogger, never()).warn((String) any());
    verify(mockLogger, times(1)).info("Valid license key --> " + mockLicenseKey);
  }

  @Test
  public void testLicenseProviderExceptionAndLicenseValidationPassed() throws Exception {
    // Mock BouncyCastleProviderScope to fail during injection
    try (MockedStatic<BouncyCastleProviderScope> scopeMock = mockStatic(BouncyCastleProviderScope.class)) {
      // Mock it to throw the exception
      scopeMock.when(BouncyCastleProviderScope::createWithInjectedProviders)
          .thenThrow(new LicenseProviderException("Injection failed", new Exception()));

      // While the static mock is open, createWithInjectedProviders throws
      // LicenseProviderException, and configure is expected to fall back and still validate the
      // key.
      when(this.licenseKeyHandler.validate()).thenReturn(mockLicenseKey);
      configurer.configure();
      // The injection error's message is passed as a separate logging argument and matched
      // exactly, while the format text only has to contain the phrase.
      verify(mockLogger, times(1))
          .debug(contains("Failed to inject security providers, falling back to original method"), eq("Injection failed"));
      verify(mockLogger, times(1)).info("Valid license key --> " + mockLicenseKey);
    }
  }

  @Test
  public void testLicenseProviderExceptionAndLicenseValidationFailed() throws Exception {
    // Mock BouncyCastleProviderScope to fail during injection
    try (MockedStatic<BouncyCastleProviderScope> scopeMock = mockStatic(BouncyCastleProviderScope.class)) {
      // Mock it to throw the exception
      scopeMock.when(BouncyCastleProviderScope::createWithInjectedProviders)
          .thenThrow(new LicenseProviderException("Injection failed", new Exception()));

      when(this.licenseKeyHandler.validate()).thenThrow(exception);
      BootstrapConfigurationException exception =
          assertThrows(BootstrapConfigurationException.class, () -> configurer.configure());
      // An injection failure leaves the same cause chain as the Bouncy Castle present case,
      // without the FIPS rewording.
      assertThat(exception.getCause(), is(innerException));
      verify(mockLogger, times(1))
          .debug(contains("Failed to inject security providers, falling back to original method"), eq("Injection failed"));
    }
  }
}
