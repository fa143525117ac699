// Stand-in for the runtime host's HTTP constants: called members only.
package org.mule.runtime.http.api;

public final class HttpConstants {

  public enum Method {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS
  }

  public enum HttpStatus {

    OK(200, "OK"), UNAUTHORIZED(401, "Unauthorized"), NOT_FOUND(404, "Not Found");

    private final int statusCode;
    private final String reasonPhrase;

    HttpStatus(int statusCode, String reasonPhrase) {
      this.statusCode = statusCode;
      this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
      return statusCode;
    }

    public String getReasonPhrase() {
      return reasonPhrase;
    }
  }

  private HttpConstants() {}
}
