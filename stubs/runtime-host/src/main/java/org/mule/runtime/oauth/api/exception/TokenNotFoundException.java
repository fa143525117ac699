// Stand-in for the runtime host's token URL answering 404: called members only.
package org.mule.runtime.oauth.api.exception;

import org.mule.runtime.http.api.domain.message.response.HttpResponse;

public class TokenNotFoundException extends RuntimeException {

  private final transient HttpResponse response;

  public TokenNotFoundException(String tokenUrl, HttpResponse response, String responseBody) {
    super("Token not found at " + tokenUrl + ": " + responseBody);
    this.response = response;
  }

  public HttpResponse getResponse() {
    return response;
  }
}
