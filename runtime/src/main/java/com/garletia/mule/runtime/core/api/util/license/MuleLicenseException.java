package com.garletia.mule.runtime.core.api.util.license;

/**
 * No valid license, or the license does not grant a feature.
 */
public class MuleLicenseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The cause is an Exception, not any Throwable, so errors cannot be wrapped.
   */
  public MuleLicenseException(String message, Exception cause) {
    super(message, cause);
  }
}
