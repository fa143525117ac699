package com.garletia.mule.runtime.gw.client.response;

/**
 * What the API platform answered to a request whose status code the caller judges itself: the status code, and
 * the entity read from the body (null when the answer carried none).
 */
public class PlatformResponse<T> {

  private final T entity;
  private final int statusCode;

  /**
   * The status is kept as given, 2xx or not. No exception is raised here for error codes.
   */
  public PlatformResponse(T entity, int statusCode) {
    this.entity = entity;
    this.statusCode = statusCode;
  }

  public T entity() {
    return entity;
  }

  public int statusCode() {
    return statusCode;
  }
}
