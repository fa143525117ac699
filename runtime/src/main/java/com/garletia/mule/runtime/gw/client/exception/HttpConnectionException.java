package com.garletia.mule.runtime.gw.client.exception;

/**
 * The API platform could not be reached (no response, so no status code).
 */
public class HttpConnectionException extends HttpResponseException {

  private static final long serialVersionUID = 1L;

  public HttpConnectionException(String message, Throwable cause) {
    // 0 stands for "no status", because no answer arrived.
    super(0, message, cause);
  }
}
