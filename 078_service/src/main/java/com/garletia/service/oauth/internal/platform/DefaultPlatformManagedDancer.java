/*
 * Supplies access tokens for one platform-managed connection by fetching them through OCSClient
 * and storing them in the base dancer's context for the resource owner "default". The constructor
 * builds the OCSClient and sets up its client-credentials dancer. start() then forces a first
 * fetch, and later accessToken() calls serve the stored token unless it was invalidated. Fetches
 * and refreshes go through the base class's doRefreshToken and parse the HTTP response. They write
 * token, expiry and extra parameters into the context, notify listeners, and keep the revision
 * token from the response header, which the next refresh sends back.
 */
package com.garletia.service.oauth.internal.platform;

import com.garletia.service.oauth.internal.platform.config.DefaultPlatformManagedDancerConfig;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.LifecycleException;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.core.internal.util.ConcurrencyUtils;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.oauth.api.PlatformManagedConnectionDescriptor;
import org.mule.runtime.oauth.api.PlatformManagedOAuthDancer;
import org.mule.runtime.oauth.api.exception.RequestAuthenticationException;
import org.mule.runtime.oauth.api.exception.TokenNotFoundException;
import org.mule.runtime.oauth.api.listener.PlatformManagedOAuthStateListener;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContextWithRefreshState;
import org.mule.runtime.oauth.internal.AbstractOAuthDancer;
import org.mule.runtime.oauth.internal.state.TokenResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AbstractOAuthDancer} that retrieves access tokens from OCS.
 */
public class DefaultPlatformManagedDancer extends AbstractOAuthDancer<DefaultPlatformManagedDancerConfig> implements PlatformManagedOAuthDancer {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPlatformManagedDancer.class);

  /**
   * Response header whose value is kept in revisionToken and later sent on refresh as the rev
   * query parameter.
   */
  static final String REVISION_TOKEN_HEADER = "x-revisionToken";
  private final OCSClient ocsClient;
  /**
   * False until the first fetch starts. While false, the next accessToken() call always goes to
   * the remote store, even if a token is already stored. Both start() and accessToken() set it.
   */
  private boolean accessTokenRefreshedOnStart = false;

  /**
   * Null until a token response carries the revision header. A response without the header leaves
   * the previous value in place.
   */
  private String revisionToken;

  public DefaultPlatformManagedDancer(DefaultPlatformManagedDancerConfig config) {
    super(config);

    // The API version may be null here; OCSClient then falls back to v1 when building its URL
    // prefix.
    OCSSettings settings = new OCSSettings(config.getPlatformUrl(),
                                           config.getTokenUrl(),
                                           config.getCredentialConfig().getClientId(),
                                           config.getCredentialConfig().getClientSecret(),
                                           config.getEncoding(),
                                           config.getCredentialConfig().getClientCredentialsLocation(),
                                           config.getOrganizationId(),
                                           config.getApiVersion());

    ocsClient = config.getOcsClientFactory()
        .create(config.getHttpClient(), settings, config.getExpressionEvaluator(), config.getOauthService());

    // Must run before any token request, because OCSClient's token methods fail their state check
    // while its client-credentials dancer is unset.
    ocsClient.initCoreServicesDancer(config.getLockProvider(), config.getTokensStore(), config.getExpressionEvaluator());
  }

  @Override
  public void start() throws MuleException {
    super.start();
    // The flag is still false at this point, so this blocking get always triggers a fresh remote
    // fetch rather than reading the context.
    try {
      // Always get a new token on startup
      accessToken().get();
      accessTokenRefreshedOnStart = true;
    } catch (ExecutionException | CompletionException e) {
      // Stopping before rethrowing keeps the dancer from staying started without a token. The
      // cause is unwrapped so the LifecycleException reports the real failure.
      stop();
      throw new LifecycleException(e.getCause(), this);
    } catch (InterruptedException e) {
      stop();
      // Restores the interrupt flag that the blocked get() cleared.
      Thread.currentThread().interrupt();
      throw new LifecycleException(e, this);
    }
  }

  @Override
  public CompletableFuture<String> accessToken() {
    // Example: after start() succeeds the flag is true, so a call finds the stored token and
    // completes at once. If the context's token was invalidated and reads as null, it fetches
    // again from scratch.
    if (!accessTokenRefreshedOnStart) {
      accessTokenRefreshedOnStart = true;
      return doFetchAccessToken();
    } else {
      String accessToken = getContext().getAccessToken();

      if (accessToken == null) {
        // This means that someone invalidated the access token including the refresh token, so we start the access token
        // request flow from scratch
        LOGGER.info("Previously stored for connection URI {} token has been invalidated. Refreshing...", config.getConnectionUri());
        return doFetchAccessToken();
      } else {
        return CompletableFuture.completedFuture(accessToken);
      }
    }
  }

  private CompletableFuture<String> doFetchAccessToken() {
    // Hands the context supplier and the token request to the base class's doRefreshToken. The
    // cast assumes the default context is a ResourceOwnerOAuthContextWithRefreshState.
    return doRefreshToken(this::getContext,
                          ctx -> doAccessTokenRequest((ResourceOwnerOAuthContextWithRefreshState) ctx));
  }

  @Override
  public CompletableFuture<Void> refreshToken() {
    // Unlike a fetch, a refresh sends the stored revision token so the store bases the new token
    // on it.
    return doRefreshToken(this::getContext,
                          ctx -> doRefreshTokenRequest((ResourceOwnerOAuthContextWithRefreshState) ctx));
  }

  @Override
  public CompletableFuture<PlatformManagedConnectionDescriptor> getConnectionDescriptor() {
    // Any Throwable raised synchronously, such as an unset-dancer state failure or an
    // authentication error, is turned into a failed future instead of escaping the caller.
    try {
      return ocsClient.getConnectionDescriptor(config.getConnectionUri());
    } catch (Throwable t) {
      return ConcurrencyUtils.exceptionallyCompleted(t);
    }
  }

  private CompletableFuture<String> doAccessTokenRequest(ResourceOwnerOAuthContextWithRefreshState defaultUserState) {
    try {
      return ocsClient.getAccessToken(config.getConnectionUri())
          .thenApply(response -> {
            String url = ocsClient.getAccessTokenUrl(config.getConnectionUri());
            // State is updated and listeners notified before the revision token is read, and only
            // when parsing succeeded.
            TokenResponse tokenResponse = parseTokenResponseAndUpdateState(response, url, defaultUserState,
                                                                           l -> l.onAccessToken(defaultUserState));
            extractRevisionToken(response);
            return tokenResponse.getAccessToken();
          })
          .exceptionally(tokenUrlExceptionHandler(defaultUserState));
    } catch (RequestAuthenticationException e) {
      // ocsClient may throw this synchronously before any future exists; it is converted so
      // callers only see future failures.
      return ConcurrencyUtils.exceptionallyCompleted(e);
    }
  }

  private void extractRevisionToken(final HttpResponse response) {
    String receivedRevision = response.getHeaderValue(REVISION_TOKEN_HEADER);
    if (receivedRevision != null) {
      this.revisionToken = receivedRevision;
    } else {
      LOGGER.debug("Received a response without a '{}' header.", REVISION_TOKEN_HEADER);
    }
  }

  private CompletableFuture<Void> doRefreshTokenRequest(ResourceOwnerOAuthContextWithRefreshState defaultUserState) {
    try {
      return ocsClient.refreshToken(config.getConnectionUri(), revisionToken)
          .thenApply(response -> {
            String url = ocsClient.getRefreshTokenUrl(config.getConnectionUri());
            parseTokenResponseAndUpdateState(response, url, defaultUserState, l -> l.onTokenRefreshed(defaultUserState));
            extractRevisionToken(response);
            // The cast is needed so thenApply yields CompletableFuture<Void>.
            return (Void) null;
          })
          .exceptionally(tokenUrlExceptionHandler(defaultUserState));
    } catch (RequestAuthenticationException e) {
      return ConcurrencyUtils.exceptionallyCompleted(e);
    }
  }

  private TokenResponse parseTokenResponseAndUpdateState(HttpResponse response, String tokenUrl,
                                                         ResourceOwnerOAuthContextWithRefreshState defaultUserState,
                                                         Consumer<PlatformManagedOAuthStateListener> listenerAction) {
    // Passes false, so no refresh token is read from the response.
    TokenResponse tokenResponse = parseTokenResponse(response, tokenUrl, false);

    // Runs the state changes and listener callbacks with this class's loader as the thread context
    // class loader.
    ClassUtils.withContextClassLoader(DefaultPlatformManagedDancer.class.getClassLoader(), () -> {
      LOGGER.debug("Retrieved access token from token url, expires in: {}", tokenResponse.getExpiresIn());

      defaultUserState.setAccessToken(tokenResponse.getAccessToken());
      defaultUserState.setExpiresIn(tokenResponse.getExpiresIn());

      // Custom parameters are merged into the existing map: keys already present are overwritten,
      // and keys missing from this response are kept.
      for (Map.Entry<String, Object> customResponseParameterEntry : tokenResponse.getCustomResponseParameters().entrySet()) {
        defaultUserState.getTokenResponseParameters().put(customResponseParameterEntry.getKey(),
                                                          customResponseParameterEntry.getValue());
      }
      // The context is updated before listeners run, so listeners see the new token and expiry.
      updateOAuthContextAfterTokenResponse(defaultUserState);
      forEachListener(listenerAction);
    });
    return tokenResponse;
  }

  @Override
  protected TokenResponse parseTokenResponse(HttpResponse response, String tokenUrl, boolean retrieveRefreshToken) {
    // A 404 means the store holds no token for the connection. The body text is read into a
    // TokenNotFoundException wrapped in CompletionException, so it fails the surrounding future as
    // that exception. The stream is closed whether reading succeeds or not.
    if (response.getStatusCode() == HttpConstants.HttpStatus.NOT_FOUND.getStatusCode()) {
      InputStream content = response.getEntity().getContent();
      try {
        throw new CompletionException(new TokenNotFoundException(tokenUrl, response, IOUtils.toString(content)));
      } finally {
        IOUtils.closeQuietly(content);
      }
    }
    return super.parseTokenResponse(response, tokenUrl, retrieveRefreshToken);
  }

  @Override
  public void addListener(PlatformManagedOAuthStateListener listener) {
    this.doAddListener(listener);
  }

  @Override
  public void removeListener(PlatformManagedOAuthStateListener listener) {
    this.doRemoveListener(listener);
  }

  @Override
  public void invalidateContext() {
    // All state of this dancer lives under the single resource owner id "default", matching
    // getContext().
    invalidateContext("default");
  }

  @Override
  public ResourceOwnerOAuthContext getContext() {
    return getContextForResourceOwner("default");
  }

  private void forEachListener(Consumer<PlatformManagedOAuthStateListener> action) {
    onEachListener(listener -> action.accept((PlatformManagedOAuthStateListener) listener));
  }

  /**
   * Package-private read access to the last revision token received, or null if none has arrived.
   */
  String getRevisionToken() {
    return revisionToken;
  }
}
