// Stand-in for the HTTP service's AsyncHttpClient fork: a WebSocket upgrade answered with another status than 101: called members only.
package com.ning.http.client.ws;

public class BadStatusCodeException extends IllegalStateException {

  private final int status;

  public BadStatusCodeException(int status) {
    super("Invalid Status Code " + status);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
