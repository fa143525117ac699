package com.garletia.mule.runtime.module.reboot.license;

/**
 * The security providers needed to read a license could not be installed.
 */
public class LicenseProviderException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The cause holds the failure from installing the providers.
   */
  public LicenseProviderException(String message, Throwable cause) {
    super(message, cause);
  }
}
