package com.garletia.mule.runtime.gw.api.exception;

/**
 * A gateway setting could not be read, such as credentials that fail to decrypt.
 */
public class GatewayConfigurationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the failure that made the setting unreadable as the cause.
   */
  public GatewayConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
