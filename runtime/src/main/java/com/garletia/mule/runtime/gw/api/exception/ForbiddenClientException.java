package com.garletia.mule.runtime.gw.api.exception;

/**
 * The client may not call the API: unknown client, wrong secret or no SLA.
 */
public class ForbiddenClientException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Checked, so every caller validating a client must handle the refusal.
   */
  public ForbiddenClientException(String message) {
    super(message);
  }
}
