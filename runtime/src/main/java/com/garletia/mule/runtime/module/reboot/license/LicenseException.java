package com.garletia.mule.runtime.module.reboot.license;

/**
 * A license command or check of the bootstrap failed; the cause says why.
 */
public class LicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  public LicenseException(String message) {
    super(message);
  }

  /**
   * The cause is kept so callers can report the underlying license failure.
   */
  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
