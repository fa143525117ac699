package com.garletia.mule.runtime.core.internal.config.license;

import static com.garletia.mule.runtime.core.api.util.license.LicenseUtils.MULE_EE;
import static java.lang.Thread.currentThread;

import com.garletia.mule.runtime.module.boot.license.LicenseProvider;
import com.garletia.mule.runtime.module.boot.license.MuleLicenseException;

import org.mule.runtime.api.exception.MuleRuntimeException;

/**
 * License check of the enterprise configuration elements: their definition providers call it when constructed, so
 * without a valid license they fail and the elements are not offered.
 */
public class MuleEmbeddedLicenseCheck {

  /**
   * Only the static check is used; no instances.
   */
  private MuleEmbeddedLicenseCheck() {}

  /**
   * Validates the "mule-ee" license with the given class loader as context class loader, through which the installed
   * key is read.
   *
   * @throws MuleRuntimeException when there is no valid license.
   */
  public static void checkLicense(ClassLoader classLoader) {
    // The caller's loader is saved so the finally block puts it back, even when the check throws.
    final ClassLoader original = currentThread().getContextClassLoader();
    currentThread().setContextClassLoader(classLoader);
    try {
      // The key itself is ignored; only whether the lookup throws matters.
      LicenseProvider.getLicenseProvider().getLicenseKey(MULE_EE);
    } catch (MuleLicenseException e) {
      // Unchecked, so a constructor calling this needs no throws clause.
      throw new MuleRuntimeException(e);
    } finally {
      currentThread().setContextClassLoader(original);
    }
  }
}
