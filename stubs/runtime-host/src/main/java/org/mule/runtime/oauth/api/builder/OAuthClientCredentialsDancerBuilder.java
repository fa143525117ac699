// Stand-in for the runtime host's client-credentials dancer builder: called members only.
package org.mule.runtime.oauth.api.builder;

import java.nio.charset.Charset;

import org.mule.runtime.oauth.api.ClientCredentialsOAuthDancer;

public interface OAuthClientCredentialsDancerBuilder {

  OAuthClientCredentialsDancerBuilder name(String name);

  OAuthClientCredentialsDancerBuilder encoding(Charset encoding);

  OAuthClientCredentialsDancerBuilder clientCredentials(String clientId, String clientSecret);

  OAuthClientCredentialsDancerBuilder tokenUrl(String tokenUrl);

  OAuthClientCredentialsDancerBuilder withClientCredentialsIn(ClientCredentialsLocation location);

  ClientCredentialsOAuthDancer build();
}
