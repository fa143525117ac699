package com.garletia.mule.runtime.module.license.internal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.runtime.core.internal.config.license.MuleEmbeddedLicenseCheck;

import java.io.IOException;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.module.license.api.LicenseValidator;
import org.mule.runtime.module.troubleshooting.api.license.LicenseInfo;
import org.mule.runtime.module.troubleshooting.api.license.LicenseInfoProvider;

/**
 * The runtime's license checks as the host finds them, with no license installed.
 */
class RuntimeLicenseChecksTestCase {

  @Test
  void pluginLicenseValidatorRefusesWithoutTheRuntimePublicKey() {
    // Iterating instantiates the provider, and a provider that fails to construct surfaces as a
    // ServiceConfigurationError rather than being skipped.
    ServiceConfigurationError error =
        assertThrows(ServiceConfigurationError.class, () -> ServiceLoader.load(LicenseValidator.class).iterator().next());

    // The IOException sits two causes down: the loader's error wraps the provider's failure, which
    // wraps the missing key.
    assertThat(error.getCause().getCause(), instanceOf(IOException.class));
    assertThat(error.getCause().getCause().getMessage(), is("Public key mule.pub not found"));
  }

  @Test
  void troubleshootingReportsNoValidLicense() {
    // A provider must report a license even with none installed; an empty Optional fails the test
    // here.
    LicenseInfo license = ServiceLoader.load(LicenseInfoProvider.class).iterator().next().getLicense().orElseThrow();

    assertThat(license.valid(), is(false));
    assertThat(license.message(), containsString("There is no license certificate installed"));
  }

  @Test
  void enterpriseElementsAreRefused() {
    MuleRuntimeException thrown = assertThrows(MuleRuntimeException.class,
                                               () -> MuleEmbeddedLicenseCheck.checkLicense(getClass().getClassLoader()));

    assertThat(thrown.getMessage(), containsString("There is no license certificate installed"));
  }
}
