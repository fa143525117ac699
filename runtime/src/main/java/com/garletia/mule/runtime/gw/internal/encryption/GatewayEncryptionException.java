package com.garletia.mule.runtime.gw.internal.encryption;

/**
 * A value could not be encrypted or decrypted.
 */
public class GatewayEncryptionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers of encrypt and decrypt need not declare it.
   */
  public GatewayEncryptionException(String message) {
    super(message);
  }

  public GatewayEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
