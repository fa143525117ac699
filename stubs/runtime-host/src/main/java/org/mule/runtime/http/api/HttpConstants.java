// Stand-in for the runtime host's HTTP constants: methods and status codes.
package org.mule.runtime.http.api;

public final class HttpConstants {

  public enum Method {
    GET, POST, PUT, DELETE
  }

  public enum HttpStatus {

    OK(200), NOT_FOUND(404);

    private final int statusCode;

    HttpStatus(int statusCode) {
      this.statusCode = statusCode;
    }

    public int getStatusCode() {
      return statusCode;
    }
  }

  private HttpConstants() {}
}
