/*
 * Validates the license key during bootstrap, either on the calling thread or on a new thread
 * whose result is stored in a CompletableFuture. configure runs the check and maps each failure to
 * a BootstrapConfigurationException with code 1. In async mode configure returns before the check
 * finishes, and await blocks for the result and rethrows its failure. dispose marks the instance
 * disposed, cancels the pending result and disposes the testing-mode interrupter.
 */
package com.garletia.mule.runtime.module.reboot.license;

import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.getInterrupter;
import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.isTestingMode;
import static java.lang.String.format;
import static java.lang.Thread.currentThread;

import com.garletia.mule.runtime.module.boot.license.LicenseKey;
import com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.mule.runtime.module.boot.internal.BootstrapConfigurationException;
import org.slf4j.Logger;

public class LicenseCheckBootstrapConfigurer extends LicenseBootstrapConfigurer {

  private final CompletableFuture<LicenseKey> licenseValidation = new CompletableFuture<>();
  private final boolean async;
  /**
   * volatile so that a dispose on one thread is seen by await on another.
   */
  private volatile boolean disposeRequested = false;

  public LicenseCheckBootstrapConfigurer(Logger bootstrapLogger, boolean async) {
    super(bootstrapLogger);
    this.async = async;
  }

  @Override
  public boolean configure() throws BootstrapConfigurationException {
    try {
      return doConfigure();
    } catch (RuntimeException e) {
      // A wrapped cause is unwrapped so the reported error is the underlying one rather than the
      // runtime wrapper.
      if (e.getCause() != null) {
        throw new BootstrapConfigurationException(1, e.getCause());
      } else {
        throw new BootstrapConfigurationException(1, e);
      }
    } catch (LicenseException e) {
      throw new BootstrapConfigurationException(1, e.getCause());
    } catch (Exception e) {
      throw new BootstrapConfigurationException(1, e);
    }
  }

  @Override
  protected boolean doConfigure() throws LicenseException {
    validateLicense();
    return true;
  }

  private void validateLicense() throws LicenseException {
    // In async mode, failures are not thrown here; they are stored in the future and surface only
    // from await.
    if (async) {
      new Thread(() -> {
        try {
          licenseValidation.complete(doValidateLicense());
        } catch (Exception e) {
          licenseValidation.completeExceptionally(e);
        }
      }).start();
    } else {
      doValidateLicense();
    }
  }

  private LicenseKey doValidateLicense() throws LicenseException {
    LicenseKey key = createLicenseKeyHandler().validate();
    if (key == null) {
      throw new LicenseException("No key returned.");
    }

    // For an evaluation key, the key file is moved into the Mule base conf directory before the
    // key is logged.
    if (key.isEvaluationLicense()) {
      moveLicenseKeyFileToMuleBaseConf(lookupMuleBaseConf());
    }

    logLicenseInfo(key);
    return key;
  }

  private void logLicenseInfo(LicenseKey key) {
    if (TestingModeInterrupter.getInterrupter().isInterruptionScheduled()) {
      getBootstrapLogger().info("Running Mule in testing mode");
    } else {
      getBootstrapLogger().info(format("Valid license key --> %s", key));
    }
  }

  @Override
  public void await() throws BootstrapConfigurationException {
    if (isTestingMode()) {
      return;
    }
    if (disposeRequested) {
      return;
    }

    try {
      // Blocks until the background check completes; an ExecutionException is unwrapped to the
      // failure the check threw.
      licenseValidation.get();
    } catch (ExecutionException e) {
      throw new BootstrapConfigurationException(1, e.getCause());
    } catch (InterruptedException e) {
      // Restores the interrupt flag before converting, so callers further up can still see the
      // interruption.
      currentThread().interrupt();
      throw new BootstrapConfigurationException(1, e);
    }
  }

  @Override
  public void dispose() {
    this.disposeRequested = true;
    // cancel(true) completes the future as cancelled, so a later complete from the background
    // thread is ignored.
    licenseValidation.cancel(true);
    getInterrupter().dispose();
  }
}
