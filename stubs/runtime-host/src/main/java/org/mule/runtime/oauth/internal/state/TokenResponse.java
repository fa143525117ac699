// Stand-in for the runtime host's parsed token URL response: called members only.
package org.mule.runtime.oauth.internal.state;

import java.util.Map;

public class TokenResponse {

  private final String accessToken;
  private final String refreshToken;
  private final String expiresIn;
  private final Map<String, Object> customResponseParameters;

  public TokenResponse(String accessToken, String refreshToken, String expiresIn, Map<String, Object> customResponseParameters) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expiresIn = expiresIn;
    this.customResponseParameters = customResponseParameters;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public String getExpiresIn() {
    return expiresIn;
  }

  public Map<String, Object> getCustomResponseParameters() {
    return customResponseParameters;
  }
}
