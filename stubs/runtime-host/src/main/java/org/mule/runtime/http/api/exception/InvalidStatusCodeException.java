// Stand-in for the runtime host's WebSocket handshake status error: called members only.
package org.mule.runtime.http.api.exception;

public class InvalidStatusCodeException extends Exception {

  private final int statusCode;

  public InvalidStatusCodeException(int statusCode) {
    super("Unexpected status code " + statusCode);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
