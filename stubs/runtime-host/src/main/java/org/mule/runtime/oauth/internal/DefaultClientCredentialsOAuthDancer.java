// Stand-in for the runtime host's OAuth service's client-credentials dancer: posts grant_type=client_credentials to the token URL: called members only.
package org.mule.runtime.oauth.internal;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.request.HttpRequestBuilder;
import org.mule.runtime.oauth.api.ClientCredentialsOAuthDancer;
import org.mule.runtime.oauth.api.builder.ClientCredentialsLocation;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContextWithRefreshState;
import org.mule.runtime.oauth.internal.config.OAuthDancerConfig;
import org.mule.runtime.oauth.internal.state.TokenResponse;

public class DefaultClientCredentialsOAuthDancer extends AbstractOAuthDancer<OAuthDancerConfig>
    implements ClientCredentialsOAuthDancer, Initialisable {

  private static final String DEFAULT_RESOURCE_OWNER = "default";

  public DefaultClientCredentialsOAuthDancer(OAuthDancerConfig config) {
    super(config);
  }

  @Override
  public void initialise() {}

  @Override
  public void start() throws MuleException {
    super.start();
    config.getHttpClient().start();
  }

  @Override
  public void stop() throws MuleException {
    config.getHttpClient().stop();
    super.stop();
  }

  @Override
  public CompletableFuture<String> accessToken() {
    String accessToken = getContext().getAccessToken();
    if (accessToken != null) {
      return CompletableFuture.completedFuture(accessToken);
    }
    return refreshToken().thenApply(v -> getContext().getAccessToken());
  }

  @Override
  public CompletableFuture<Void> refreshToken() {
    return doRefreshToken(this::getContext, ctx -> config.getHttpClient()
        .sendAsync(tokenRequest(), HttpRequestOptions.builder().build())
        .thenApply(response -> {
          TokenResponse tokenResponse = parseTokenResponse(response, config.getTokenUrl(), false);
          ResourceOwnerOAuthContextWithRefreshState state = (ResourceOwnerOAuthContextWithRefreshState) ctx;
          state.setAccessToken(tokenResponse.getAccessToken());
          state.setExpiresIn(tokenResponse.getExpiresIn());
          state.getTokenResponseParameters().putAll(tokenResponse.getCustomResponseParameters());
          updateOAuthContextAfterTokenResponse(state);
          return null;
        }));
  }

  private HttpRequest tokenRequest() {
    Charset encoding = config.getEncoding() == null ? StandardCharsets.UTF_8 : config.getEncoding();
    String clientId = config.getCredentialConfig().getClientId();
    String clientSecret = config.getCredentialConfig().getClientSecret();
    ClientCredentialsLocation location = config.getCredentialConfig().getClientCredentialsLocation();
    StringBuilder form = new StringBuilder("grant_type=client_credentials");
    HttpRequestBuilder builder = HttpRequest.builder().uri(config.getTokenUrl()).method(HttpConstants.Method.POST)
        .addHeader("Content-Type", "application/x-www-form-urlencoded");
    if (location == ClientCredentialsLocation.BODY) {
      form.append("&client_id=").append(URLEncoder.encode(clientId, encoding))
          .append("&client_secret=").append(URLEncoder.encode(clientSecret, encoding));
    } else if (location == ClientCredentialsLocation.QUERY_PARAMS) {
      MultiMap<String, String> query = new MultiMap<>();
      query.put("client_id", clientId);
      query.put("client_secret", clientSecret);
      builder.queryParams(query);
    } else {
      builder.addHeader("Authorization", "Basic " + Base64.getEncoder()
          .encodeToString((clientId + ":" + clientSecret).getBytes(encoding)));
    }
    return builder.entity(new ByteArrayHttpEntity(form.toString().getBytes(encoding))).build();
  }

  @Override
  public ResourceOwnerOAuthContext getContext() {
    return getContextForResourceOwner(DEFAULT_RESOURCE_OWNER);
  }
}
