package com.garletia.mule.runtime.core.api.license;

/**
 * The runtime has no valid license.
 */
public class NoValidLicenseFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the underlying failure as cause, so the reason is not lost.
   */
  public NoValidLicenseFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
