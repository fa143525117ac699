// Stand-in for the runtime host's OAuth state of one resource owner: called members only.
package org.mule.runtime.oauth.api.state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ResourceOwnerOAuthContextWithRefreshState implements ResourceOwnerOAuthContext, Serializable {

  private final String resourceOwnerId;
  private String accessToken;
  private String expiresIn;
  private final Map<String, Object> tokenResponseParameters = new HashMap<>();

  public ResourceOwnerOAuthContextWithRefreshState(String resourceOwnerId) {
    this.resourceOwnerId = resourceOwnerId;
  }

  @Override
  public String getResourceOwnerId() {
    return resourceOwnerId;
  }

  @Override
  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  @Override
  public String getExpiresIn() {
    return expiresIn;
  }

  public void setExpiresIn(String expiresIn) {
    this.expiresIn = expiresIn;
  }

  @Override
  public Map<String, Object> getTokenResponseParameters() {
    return tokenResponseParameters;
  }
}
