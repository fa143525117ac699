package com.garletia.mule.distributions.server.util;

import java.net.URI;

import org.apache.http.client.fluent.Request;

/**
 * Fluent HTTP requests for the distribution tests, bounded by a socket timeout so a server that
 * stops answering fails the test instead of hanging it; callers may set a connect timeout.
 */
public final class HttpUtils {

  /**
   * Sixty seconds, used as the read timeout of every request built here; no connect timeout is
   * set, so callers add one when they need it.
   */
  private static final int SOCKET_TIMEOUT_MILLIS = 60000;

  private HttpUtils() {}

  public static Request Get(String uri) {
    return Request.Get(uri).socketTimeout(SOCKET_TIMEOUT_MILLIS);
  }

  public static Request Get(URI uri) {
    return Request.Get(uri).socketTimeout(SOCKET_TIMEOUT_MILLIS);
  }

  public static Request Post(String uri) {
    return Request.Post(uri).socketTimeout(SOCKET_TIMEOUT_MILLIS);
  }
}
