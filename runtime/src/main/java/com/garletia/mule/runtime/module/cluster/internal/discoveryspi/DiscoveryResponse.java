/*
 * Holds an HTTP status code and the response body text, so discovery callers never handle library
 * types; any 2xx status counts as success.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

/**
 * Wraps an HTTP response, without exposing the underlying library.
 */
public class DiscoveryResponse {
  int httpStatus = 200;
  String jsonBody = "";

  public DiscoveryResponse(int httpStatus, String jsonBody) {
    this.httpStatus = httpStatus;
    this.jsonBody = jsonBody;
  }

  public String getJsonBody() {
    return jsonBody;
  }

  public int getStatus() {
    return httpStatus;
  }

  public boolean isSuccessful() {
    // For example, 204 is successful, but 301 and 404 are not.
    return httpStatus >= 200 && httpStatus < 300;
  }
}
