package com.garletia.mule.runtime.gw.client.exception;

/**
 * The API platform answered 403.
 */
public class ForbiddenException extends HttpResponseException {

  private static final long serialVersionUID = 1L;

  /**
   * Fixes the status at 403 for callers that read statusCode().
   */
  public ForbiddenException(String message) {
    super(403, message);
  }
}
