/*
 * Drives LicenseCheckBootstrapConfigurer constructed with true, injecting a mocked
 * LicenseKeyHandler through the createLicenseKeyHandler override. Each test starts validation with
 * doConfigure and collects the outcome with await, which reports failures as a
 * BootstrapConfigurationException wrapping the cause. dispose is called either after the result is
 * in or while validate is still blocked. In the blocking cases, the mock's validate waits on a
 * latch that is always counted down in finally, so the pending call returns instead of waiting out
 * its one-minute timeout.
 */
package com.garletia.mule.runtime.module.reboot.license;

import static java.util.concurrent.TimeUnit.MINUTES;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.hamcrest.core.StringContains.containsString;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.boot.license.LicenseKey;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.module.boot.internal.BootstrapConfigurationException;
import org.slf4j.Logger;

@Feature("License")
@Story("License Management")
public class LicenseCheckBootstrapConfigurerTestCase {

  @Rule
  public MockitoRule initRule = MockitoJUnit.rule();

  @Mock
  private Logger bootstrapLogger;

  @Mock
  private LicenseKeyHandler licenseKeyHandler;

  @Test
  public void asyncInvalidLicense() throws Exception {

    // The configurer reports a null key from validate as a LicenseException with the message No
    // key returned.
    when(licenseKeyHandler.validate()).thenReturn(null);

    final LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, true) {

      @Override
      protected LicenseKeyHandler createLicenseKeyHandler() {
        return licenseKeyHandler;
      }
    };

    configurer.doConfigure();

    final BootstrapConfigurationException thrown =
        assertThrows(BootstrapConfigurationException.class, () -> configurer.await());

    assertThat(thrown.getCause(), instanceOf(LicenseException.class));
    assertThat(thrown.getCause().getMessage(), containsString("No key returned."));

    configurer.dispose();
  }

  @Test
  public void asyncValidLicense() throws Exception {

    final LicenseKey key = mock(LicenseKey.class);
    when(licenseKeyHandler.validate()).thenReturn(key);

    final LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, true) {

      @Override
      protected LicenseKeyHandler createLicenseKeyHandler() {
        return licenseKeyHandler;
      }
    };

    try {
      configurer.doConfigure();
      configurer.await();

      // await returning normally means the key was accepted, and the key's toString is logged
      // after the fixed prefix.
      verify(bootstrapLogger).info("Valid license key --> " + key);
    } finally {
      configurer.dispose();
    }
  }

  @Test
  public void asyncDisposeWhileValidating() throws Exception {

    final CountDownLatch latch = new CountDownLatch(1);

    // validate blocks for up to one minute until the latch opens, which keeps validation pending
    // while dispose runs.
    when(licenseKeyHandler.validate()).thenAnswer(inv -> {
      latch.await(1, MINUTES);
      return null;
    });

    final LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, true) {

      @Override
      protected LicenseKeyHandler createLicenseKeyHandler() {
        return licenseKeyHandler;
      }
    };

    try {
      configurer.doConfigure();
      configurer.dispose();
    } finally {
      latch.countDown();
      // Passes only if await returns without throwing once the released validate finishes, even
      // though validate returns null after dispose.
      configurer.await();
    }
  }

  @Test
  public void asyncCheckInterrupted() throws Exception {

    final CountDownLatch latch = new CountDownLatch(1);

    when(licenseKeyHandler.validate()).thenAnswer(inv -> {
      latch.await(1, MINUTES);
      return null;
    });

    final LicenseCheckBootstrapConfigurer configurer = new LicenseCheckBootstrapConfigurer(bootstrapLogger, true) {

      @Override
      protected LicenseKeyHandler createLicenseKeyHandler() {
        return licenseKeyHandler;
      }
    };

    // Setting the interrupt flag beforehand makes await fail with an InterruptedException as the
    // wrapped cause. The assertion below checks that the flag is still set afterwards.
    Thread.currentThread().interrupt();

    try {
      configurer.doConfigure();

      final BootstrapConfigurationException thrown =
          assertThrows(BootstrapConfigurationException.class, () -> configurer.await());

      assertThat(thrown.getCause(), instanceOf(InterruptedException.class));
      assertThat("thread not interrupted", Thread.currentThread().isInterrupted(), is(true));
    } finally {
      // Releases the blocked validate call, which would otherwise hold its thread for up to a
      // minute.
      latch.countDown();
    }
  }
}
