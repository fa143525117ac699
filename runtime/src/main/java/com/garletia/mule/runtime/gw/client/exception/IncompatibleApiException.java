package com.garletia.mule.runtime.gw.client.exception;

/**
 * The API platform answered 409: the API's definition there does not fit this runtime, so it cannot be tracked.
 */
public class IncompatibleApiException extends RuntimeException {

  /**
   * Not an HttpResponseException, so handlers that catch that class do not catch this one.
   */
  private static final long serialVersionUID = 1L;

  public IncompatibleApiException(String message) {
    super(message);
  }
}
