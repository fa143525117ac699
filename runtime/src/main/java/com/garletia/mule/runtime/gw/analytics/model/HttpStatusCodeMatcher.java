package com.garletia.mule.runtime.gw.analytics.model;

/**
 * Tells error responses (4xx and 5xx) from the others.
 */
public class HttpStatusCodeMatcher {

  public boolean isError(Integer statusCode) {
    // Null is not an error; 399 is not an error; 400 and 500 are.
    return statusCode != null && statusCode >= 400;
  }
}
