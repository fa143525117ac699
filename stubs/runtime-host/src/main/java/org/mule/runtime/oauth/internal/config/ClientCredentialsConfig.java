// Stand-in for the runtime host's client id, secret and where they travel: called members only.
package org.mule.runtime.oauth.internal.config;

import org.mule.runtime.oauth.api.builder.ClientCredentialsLocation;

public class ClientCredentialsConfig {

  private final String clientId;
  private final String clientSecret;
  private final ClientCredentialsLocation clientCredentialsLocation;

  public ClientCredentialsConfig(String clientId, String clientSecret, ClientCredentialsLocation clientCredentialsLocation) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.clientCredentialsLocation = clientCredentialsLocation;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public ClientCredentialsLocation getClientCredentialsLocation() {
    return clientCredentialsLocation;
  }
}
