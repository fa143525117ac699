package com.garletia.mule.runtime.gw.client.exception;

/**
 * The API platform answered a request with a status code other than 2xx.
 */
public class HttpResponseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * 0 when no status code applies: connection failures and the message-only constructor.
   */
  private final int statusCode;

  public HttpResponseException(int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  /**
   * An answer whose status code does not matter to the caller.
   */
  public HttpResponseException(String message) {
    this(0, message);
  }

  /**
   * Same as the (int, String) constructor with the arguments swapped. Both orders build the same
   * exception.
   */
  public HttpResponseException(String message, int statusCode) {
    this(statusCode, message);
  }

  public HttpResponseException(int statusCode, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public int statusCode() {
    return statusCode;
  }
}
