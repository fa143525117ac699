package com.garletia.licm.impl;

import com.garletia.licm.LicenseKeyException;

/**
 * The license key is missing, expired, not readable or its signature does not verify.
 */
public class InvalidLicenseKeyException extends LicenseKeyException {

  private static final long serialVersionUID = 1L;

  public InvalidLicenseKeyException(String message) {
    super(message);
  }

  /**
   * The helper wraps every install and verify failure in this type, keeping the cause.
   */
  public InvalidLicenseKeyException(String message, Throwable cause) {
    super(message, cause);
  }
}
