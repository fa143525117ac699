/*
 * Tests that BouncyCastleProviderScope puts the BCFIPS and BCJSSE providers at the head of the
 * JVM-wide java.security provider list and later puts the list back. Every test starts from
 * baseProviders, which is the list with both names removed, so the scope always has two providers
 * to add. Because Security state is shared by the whole process, the after-hook rebuilds the list
 * captured before the test, in its original order. The checks then compare the live list against
 * baseProviders, both after injection and after restoration.
 */
package com.garletia.mule.runtime.module.reboot.license.verification;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

import com.garletia.mule.runtime.module.reboot.license.BouncyCastleProviderScope;

import java.security.Provider;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link BouncyCastleProviderScope}.
 */
public class BouncyCastleProviderScopeTestCase {

  public static final String BCFIPS_PROVIDER_NAME = "BCFIPS";
  public static final String BCJSSE_PROVIDER_NAME = "BCJSSE";

  /**
   * Snapshot taken before this class touches anything; teardown reinstalls exactly these
   * providers, in this order.
   */
  private Provider[] originalProviders;
  /**
   * Expected list after restoration, and the expected tail of the list after injection.
   */
  private Provider[] baseProviders;

  @Before
  public void saveOriginalProviders() {
    originalProviders = Security.getProviders();
    // Removing both names first means injection must add both, whatever earlier code registered.
    Security.removeProvider(BCFIPS_PROVIDER_NAME);
    Security.removeProvider(BCJSSE_PROVIDER_NAME);
    baseProviders = Security.getProviders();
  }

  @After
  public void restoreOriginalProviders() {
    // Remove all providers
    Provider[] currentProviders = Security.getProviders();
    // Emptying the list first matters because insertProviderAt leaves an already-installed
    // provider where it is and returns -1, so reinserting over a partial list could scramble the
    // order.
    for (Provider provider : currentProviders) {
      Security.removeProvider(provider.getName());
    }

    // Restore original providers
    for (int i = 0; i < originalProviders.length; i++) {
      // Security.insertProviderAt is 1-based
      Security.insertProviderAt(originalProviders[i], i + 1);
    }
  }

  @Test
  public void testBcAvailabilityCheck() {
    assertThat(BouncyCastleProviderScope.isBcAvailable(), is(true));
  }

  @Test
  public void testAutomaticallyInjectAndRestoreProviders() throws Exception {
    // Closing the scope at the end of the try block is expected to undo the injection.
    try (BouncyCastleProviderScope ignored = BouncyCastleProviderScope.createWithInjectedProviders()) {
      checkBouncyCastleProvidersWereInjected();
    }
    // Hamcrest's equality matcher compares arrays element by element, so this checks order as well
    // as content.
    assertThat(baseProviders, is(Security.getProviders()));
  }

  @Test
  public void testManuallyInjectAndRestoreProviders() throws Exception {
    BouncyCastleProviderScope manager = BouncyCastleProviderScope.createWithInjectedProviders();
    checkBouncyCastleProvidersWereInjected();
    manager.restoreOriginalProviders();
    assertThat(baseProviders, is(Security.getProviders()));
  }

  @Test
  public void testDoubleInjectionIsNoOp() throws Exception {
    BouncyCastleProviderScope manager = BouncyCastleProviderScope.createWithInjectedProviders();
    checkBouncyCastleProvidersWereInjected();
    // Simulate a situation in which only a single provider has to be injected
    Security.removeProvider(baseProviders[0].getName());
    // With a base of N providers, injection gives N + 2 and removing one base provider leaves N +
    // 1.
    assertThat(Security.getProviders().length, is(baseProviders.length + 2 - 1));
    // Injection should be a no-op.
    manager.injectAllNecessaryProviders();
    // Still N + 1, so a second injection neither re-adds the BC providers nor brings back the
    // removed one.
    assertThat(Security.getProviders().length, is(baseProviders.length + 2 - 1));
  }

  @Test
  public void testDoubleRestorationIsNoOp() throws Exception {
    // Inject the valid provider
    BouncyCastleProviderScope manager = BouncyCastleProviderScope.createWithInjectedProviders();
    checkBouncyCastleProvidersWereInjected();
    // Restore original providers
    manager.restoreOriginalProviders();
    assertThat(baseProviders, is(Security.getProviders()));
    // Simulate a situation in which only a single provider was injected
    Security.removeProvider(baseProviders[0].getName());
    // After restoration the list has N entries; removing one leaves N - 1, and a second
    // restoration must not put it back.
    assertThat(Security.getProviders().length, is(baseProviders.length - 1));
    // Restoration should be a no-op.
    manager.restoreOriginalProviders();
    assertThat(Security.getProviders().length, is(baseProviders.length - 1));
  }

  private void checkBouncyCastleProvidersWereInjected() {
    // Validate that Bouncy Castle providers were injected in the correct order at the correct position
    Provider[] providersAfterInjection = Security.getProviders();
    assertThat(providersAfterInjection, is(notNullValue()));
    // For example, a base of 10 providers must become 12 after injection.
    assertThat(providersAfterInjection.length, is(baseProviders.length + 2));
    assertThat(providersAfterInjection[0].getName(), is(BCFIPS_PROVIDER_NAME));
    assertThat(providersAfterInjection[1].getName(), is(BCJSSE_PROVIDER_NAME));
    // Base providers keep their relative order, each shifted down by two slots.
    for (int i = 0; i < baseProviders.length; i++) {
      assertThat(providersAfterInjection[i + 2], is(baseProviders[i]));
    }
  }
}
