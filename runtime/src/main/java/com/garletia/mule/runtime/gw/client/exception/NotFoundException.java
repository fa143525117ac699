package com.garletia.mule.runtime.gw.client.exception;

/**
 * The API platform answered 404: the requested entity (an API, its clients) does not exist there.
 */
public class NotFoundException extends HttpResponseException {

  private static final long serialVersionUID = 1L;

  public NotFoundException(String message) {
    // Fixes the status at 404 for callers that read statusCode().
    super(404, message);
  }
}
