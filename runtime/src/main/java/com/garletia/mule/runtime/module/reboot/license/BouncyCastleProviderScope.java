package com.garletia.mule.runtime.module.reboot.license;

import static com.garletia.mule.runtime.module.reboot.DefaultFipsSecurityManager.DEFAULT_FIPS_PROVIDER;
import static com.garletia.mule.runtime.module.reboot.DefaultFipsSecurityManager.DEFAULT_JSSE_PROVIDER;
import static com.garletia.mule.runtime.module.reboot.DefaultFipsSecurityManager.FIPS_PROVIDER_KEY;
import static com.garletia.mule.runtime.module.reboot.DefaultFipsSecurityManager.JSSE_PROVIDER_KEY;

import com.garletia.mule.runtime.module.reboot.DefaultFipsSecurityManager;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts the Bouncy Castle FIPS and JSSE providers first among the JVM's security providers while a FIPS license is
 * read, and takes out again the ones it put in. Without the Bouncy Castle libraries it puts in nothing.
 */
public class BouncyCastleProviderScope implements AutoCloseable {

  /**
   * Holds names of only the providers this scope inserted, so close removes no other.
   */
  private final List<String> injectedProviders = new ArrayList<>();
  private boolean injected;

  private BouncyCastleProviderScope() {}

  /**
   * @return whether the FIPS and JSSE provider classes (system properties {@code mule.fips.provider},
   *         {@code mule.jsse.provider}, Bouncy Castle by default) can be loaded.
   */
  public static boolean isBcAvailable() {
    try {
      // Class.forName also runs static initialisers. A class present with missing dependencies
      // fails with a LinkageError, not ClassNotFoundException, and counts as unavailable.
      Class.forName(System.getProperty(FIPS_PROVIDER_KEY, DEFAULT_FIPS_PROVIDER));
      Class.forName(System.getProperty(JSSE_PROVIDER_KEY, DEFAULT_JSSE_PROVIDER));
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  public static BouncyCastleProviderScope createWithInjectedProviders() throws LicenseProviderException {
    BouncyCastleProviderScope scope = new BouncyCastleProviderScope();
    // Without Bouncy Castle this returns a scope that injected nothing, and closing it changes
    // nothing.
    scope.injectAllNecessaryProviders();
    return scope;
  }

  /**
   * Puts the FIPS provider at position 1 and the JSSE provider at position 2, each unless one of its name is
   * already installed. Does nothing when this scope already injected them.
   */
  public synchronized void injectAllNecessaryProviders() throws LicenseProviderException {
    // injected stays false when the classes are missing, so a later call checks again.
    if (injected || !isBcAvailable()) {
      return;
    }
    try {
      Provider fipsProvider = DefaultFipsSecurityManager.createFipsProvider();
      if (Security.getProvider(fipsProvider.getName()) == null) {
        // Position 1 is the most preferred provider, and the JSSE one goes right after it.
        Security.insertProviderAt(fipsProvider, 1);
        injectedProviders.add(fipsProvider.getName());
      }
      Provider jsseProvider = DefaultFipsSecurityManager.createJsseProvider();
      if (Security.getProvider(jsseProvider.getName()) == null) {
        Security.insertProviderAt(jsseProvider, 2);
        injectedProviders.add(jsseProvider.getName());
      }
    } catch (ReflectiveOperationException | RuntimeException e) {
      // Undoes a partial injection, e.g. the FIPS provider in and the JSSE one failing, before
      // reporting it.
      restoreOriginalProviders();
      throw new LicenseProviderException(e.getMessage(), e);
    }
    // Set only after both steps succeed.
    injected = true;
  }

  /**
   * Removes the providers this scope injected; does nothing when there are none.
   */
  public synchronized void restoreOriginalProviders() {
    for (String provider : injectedProviders) {
      Security.removeProvider(provider);
    }
    injectedProviders.clear();
    // Resetting the flag lets the same scope inject again.
    injected = false;
  }

  @Override
  public void close() {
    restoreOriginalProviders();
  }
}
