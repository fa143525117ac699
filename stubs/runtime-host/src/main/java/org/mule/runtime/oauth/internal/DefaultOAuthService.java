// Stand-in for the runtime host's OAuth service: builds client-credentials dancers on clients of the HTTP service: called members only.
package org.mule.runtime.oauth.internal;

import java.nio.charset.Charset;
import java.util.Map;

import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.oauth.api.ClientCredentialsOAuthDancer;
import org.mule.runtime.oauth.api.OAuthService;
import org.mule.runtime.oauth.api.builder.ClientCredentialsLocation;
import org.mule.runtime.oauth.api.builder.OAuthClientCredentialsDancerBuilder;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;
import org.mule.runtime.oauth.internal.config.ClientCredentialsConfig;
import org.mule.runtime.oauth.internal.config.OAuthDancerConfig;

public class DefaultOAuthService implements OAuthService {

  private final HttpService httpService;

  public DefaultOAuthService(HttpService httpService) {
    this.httpService = httpService;
  }

  @Override
  public String getName() {
    return "OAuth Service";
  }

  @Override
  public OAuthClientCredentialsDancerBuilder clientCredentialsGrantTypeDancerBuilder(LockFactory lockProvider,
                                                                                   Map<String, ResourceOwnerOAuthContext> tokensStore,
                                                                                   MuleExpressionLanguage expressionEvaluator) {
    OAuthDancerConfig config = new OAuthDancerConfig();
    config.setLockProvider(lockProvider);
    config.setTokensStore(tokensStore);
    config.setExpressionEvaluator(expressionEvaluator);
    return new OAuthClientCredentialsDancerBuilder() {

      private String clientId;
      private String clientSecret;
      private ClientCredentialsLocation location = ClientCredentialsLocation.BASIC_AUTH_HEADER;

      @Override
      public OAuthClientCredentialsDancerBuilder name(String name) {
        config.setName(name);
        return this;
      }

      @Override
      public OAuthClientCredentialsDancerBuilder encoding(Charset encoding) {
        config.setEncoding(encoding);
        return this;
      }

      @Override
      public OAuthClientCredentialsDancerBuilder clientCredentials(String id, String secret) {
        clientId = id;
        clientSecret = secret;
        return this;
      }

      @Override
      public OAuthClientCredentialsDancerBuilder tokenUrl(String tokenUrl) {
        config.setTokenUrl(tokenUrl);
        return this;
      }

      @Override
      public OAuthClientCredentialsDancerBuilder withClientCredentialsIn(ClientCredentialsLocation clientCredentialsLocation) {
        if (clientCredentialsLocation != null) {
          location = clientCredentialsLocation;
        }
        return this;
      }

      @Override
      public ClientCredentialsOAuthDancer build() {
        config.setCredentialConfig(new ClientCredentialsConfig(clientId, clientSecret, location));
        config.setHttpClient(httpService.getClientFactory()
            .create(new HttpClientConfiguration.Builder().setName(config.getName()).build()));
        return new DefaultClientCredentialsOAuthDancer(config);
      }
    };
  }
}
