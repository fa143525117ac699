package com.garletia.mule.runtime.gw.analytics.model;

import org.mule.runtime.api.util.MultiMap;

/**
 * What analytics reads from an HTTP request's attributes.
 */
public class HttpRequestAttributes {

  private final MultiMap<String, String> headers;
  private final String method;
  private final String requestPath;
  private final String remoteAddress;

  /**
   * Any value may be null, since the factory passes whatever the reflected fields hold.
   */
  public HttpRequestAttributes(MultiMap<String, String> headers, String method, String requestPath, String remoteAddress) {
    this.headers = headers;
    this.method = method;
    this.requestPath = requestPath;
    this.remoteAddress = remoteAddress;
  }

  public MultiMap<String, String> getHeaders() {
    return headers;
  }

  public String getMethod() {
    return method;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public String getRemoteAddress() {
    return remoteAddress;
  }
}
