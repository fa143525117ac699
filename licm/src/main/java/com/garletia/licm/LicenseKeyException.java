package com.garletia.licm;

/**
 * Failure of a license manager operation: creating, installing, uninstalling, validating or verifying a key.
 */
public class LicenseKeyException extends Exception {

  private static final long serialVersionUID = 1L;

  public LicenseKeyException(String message) {
    super(message);
  }

  /**
   * The cause must not be null, because its message becomes this exception's message.
   */
  public LicenseKeyException(Throwable cause) {
    super(cause.getMessage(), cause);
  }

  public LicenseKeyException(String message, Throwable cause) {
    super(message, cause);
  }
}
