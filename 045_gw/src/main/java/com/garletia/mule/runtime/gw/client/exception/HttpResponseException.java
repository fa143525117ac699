package com.garletia.mule.runtime.gw.client.exception;

import java.io.IOException;

/**
 * The platform answered with an unexpected status code.
 */
public class HttpResponseException extends IOException {

  private static final long serialVersionUID = 1L;

  private final int statusCode;

  public HttpResponseException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
