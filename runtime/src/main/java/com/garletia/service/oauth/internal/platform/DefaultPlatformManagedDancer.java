/*
 * Gets OAuth access tokens for one platform-managed connection from an OCS client instead of
 * running an authorization flow itself. The constructor builds the client from the config. start
 * fetches a token synchronously and fails startup if that fetch fails. Fetches and refreshes go
 * through the base class's doRefreshToken and parse the HTTP response into the "default" resource
 * owner's context. They then notify listeners and keep the revision token from the response
 * header, which the next refresh request sends back.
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

public class DefaultPlatformManagedDancer extends AbstractOAuthDancer<DefaultPlatformManagedDancerConfig> implements
    PlatformManagedOAuthDancer {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPlatformManagedDancer.class);
  /**
   * Response header holding the revision token. It is read after every successful access-token
   * fetch or refresh.
   */
  static final String REVISION_TOKEN_HEADER = "x-revisionToken";
  private final OCSClient ocsClient;
  /**
   * False until the first accessToken call, which fetches a new token even when one is already
   * stored.
   */
  private boolean accessTokenRefreshedOnStart = false;
  /**
   * Last revision token received. It stays null until a response carries the header, and is kept
   * when a later response lacks it.
   */
  private String revisionToken;

  public DefaultPlatformManagedDancer(DefaultPlatformManagedDancerConfig config) {
    super(config);

    OCSSettings settings = new OCSSettings(config.getPlatformUrl(),
                                           config.getTokenUrl(),
                                           config.getCredentialConfig().getClientId(),
                                           config.getCredentialConfig().getClientSecret(),
                                           config.getEncoding(),
                                           config.getCredentialConfig().getClientCredentialsLocation(),
                                           config.getOrganizationId(), config.getApiVersion());

    // The client gets the config's HTTP client, expression evaluator and OAuth service. Its
    // core-services dancer is then set up with the lock provider and token store before start can
    // request a token.
    ocsClient = config.getOcsClientFactory().create(config.getHttpClient(), settings, config.getExpressionEvaluator(),
                                                    config.getOauthService());
    ocsClient.initCoreServicesDancer(config.getLockProvider(), config.getTokensStore(), config.getExpressionEvaluator());
  }

  @Override
  public void start() throws MuleException {
    super.start();
    // The token fetch runs after super.start(). On failure, stop() runs before the error is
    // rethrown as a LifecycleException whose cause is unwrapped from the execution exception.
    try {
      accessToken().get();
      accessTokenRefreshedOnStart = true;
    } catch (ExecutionException | CompletionException e) {
      stop();
      throw new LifecycleException(e.getCause(), this);
    } catch (InterruptedException e) {
      stop();
      // Restores the interrupt flag that the interrupted wait cleared.
      Thread.currentThread().interrupt();
      throw new LifecycleException(e, this);
    }
  }

  @Override
  public CompletableFuture<String> accessToken() {
    // The first call always goes to OCS. Later calls return the token stored in the default
    // context and fetch again only when that token is null.
    if (!accessTokenRefreshedOnStart) {
      accessTokenRefreshedOnStart = true;
      return doFetchAccessToken();
    }
    String accessToken = getContext().getAccessToken();
    if (accessToken == null) {
      LOGGER.info("Previously stored for connection URI {} token has been invalidated. Refreshing...",
                  config.getConnectionUri());
      return doFetchAccessToken();
    } else {
      return CompletableFuture.completedFuture(accessToken);
    }
  }

  private CompletableFuture<String> doFetchAccessToken() {
    // The context from getContext is cast to the refresh-state type that the request methods
    // update.
    return doRefreshToken(this::getContext,
                          ctx -> doAccessTokenRequest((ResourceOwnerOAuthContextWithRefreshState) ctx));
  }

  @Override
  public CompletableFuture<Void> refreshToken() {
    return doRefreshToken(this::getContext,
                          ctx -> doRefreshTokenRequest((ResourceOwnerOAuthContextWithRefreshState) ctx));
  }

  @Override
  public CompletableFuture<PlatformManagedConnectionDescriptor> getConnectionDescriptor() {
    try {
      // A synchronous throw from the client becomes a failed future, so callers see errors only
      // through the future.
      return this.ocsClient.getConnectionDescriptor(config.getConnectionUri());
    } catch (Throwable t) {
      return ConcurrencyUtils.exceptionallyCompleted(t);
    }
  }

  private CompletableFuture<String> doAccessTokenRequest(ResourceOwnerOAuthContextWithRefreshState defaultUserState) {
    try {
      return ocsClient.getAccessToken(config.getConnectionUri())
          .thenApply(response -> {
            // The token URL is passed to parseTokenResponse, where a 404 puts it into the
            // TokenNotFoundException.
            String url = ocsClient.getAccessTokenUrl(config.getConnectionUri());
            TokenResponse tokenResponse =
                parseTokenResponseAndUpdateState(response, url, defaultUserState,
                                                 l -> l.onAccessToken(defaultUserState));
            // Runs only after parsing succeeded, so a 404 or unparsable response leaves the
            // previous revision token in place.
            extractRevisionToken(response);
            return tokenResponse.getAccessToken();
          })
          .exceptionally(tokenUrlExceptionHandler(defaultUserState));
    } catch (RequestAuthenticationException e) {
      // Thrown synchronously by the OCS client call and returned as a failed future.
      return ConcurrencyUtils.exceptionallyCompleted(e);
    }
  }

  /**
   * Looks for "x-revisionToken" header in the response and attempts to extract its value if present. If found, sets and stores
   * the new revisionToken.
   *
   * @param response The HTTP response containing the "x-revisionToken" header.
   */
  private void extractRevisionToken(HttpResponse response) {
    String receivedRevision = response.getHeaderValue(REVISION_TOKEN_HEADER);

    if (receivedRevision != null) {
      this.revisionToken = receivedRevision;
    } else {
      LOGGER.debug("Received a response without a '{}' header.", REVISION_TOKEN_HEADER);
    }
  }

  private CompletableFuture<Void> doRefreshTokenRequest(ResourceOwnerOAuthContextWithRefreshState defaultUserState) {
    try {
      // Sends the revision token from the last fetch or refresh. It is null if no response has
      // carried the header yet.
      return ocsClient.refreshToken(config.getConnectionUri(), revisionToken)
          .thenApply(response -> {
            String url = ocsClient.getRefreshTokenUrl(config.getConnectionUri());
            parseTokenResponseAndUpdateState(response, url, defaultUserState,
                                             l -> l.onTokenRefreshed(defaultUserState));
            extractRevisionToken(response);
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
    // Passes false as retrieveRefreshToken, because refreshes here go through the OCS client with
    // the revision token.
    TokenResponse tokenResponse = parseTokenResponse(response, tokenUrl, false);
    // State updates and listener callbacks run with this class's class loader as the thread's
    // context class loader.
    ClassUtils.withContextClassLoader(DefaultPlatformManagedDancer.class.getClassLoader(), () -> {
      LOGGER.debug("Retrieved access token from token url, expires in: {}", tokenResponse.getExpiresIn());
      defaultUserState.setAccessToken(tokenResponse.getAccessToken());
      defaultUserState.setExpiresIn(tokenResponse.getExpiresIn());

      // Custom parameters are merged into the existing map: values with the same key are replaced
      // and other entries are kept.
      for (Map.Entry<String, Object> customResponseParameterEntry : tokenResponse.getCustomResponseParameters()
          .entrySet()) {
        defaultUserState.getTokenResponseParameters()
            .put(customResponseParameterEntry.getKey(), customResponseParameterEntry.getValue());
      }
      updateOAuthContextAfterTokenResponse(defaultUserState);
      forEachListener(listenerAction);
    });
    return tokenResponse;
  }

  @Override
  protected TokenResponse parseTokenResponse(HttpResponse response, String tokenUrl, boolean retrieveRefreshToken) {
    // A 404 becomes a TokenNotFoundException carrying the response body. It is thrown as a
    // CompletionException, so inside thenApply it fails the future with that exception as cause.
    // The finally block closes the stream even though the method throws.
    if (response.getStatusCode() == HttpConstants.HttpStatus.NOT_FOUND.getStatusCode()) {
      final InputStream content = response.getEntity().getContent();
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
    doAddListener(listener);
  }

  @Override
  public void removeListener(PlatformManagedOAuthStateListener listener) {
    doRemoveListener(listener);
  }

  @Override
  public void invalidateContext() {
    // All state is kept under the fixed resource owner id "default", so this dancer has a single
    // context.
    invalidateContext("default");
  }

  @Override
  public ResourceOwnerOAuthContext getContext() {
    return getContextForResourceOwner("default");
  }

  private void forEachListener(Consumer<PlatformManagedOAuthStateListener> action) {
    // The cast relies on listeners having been added through addListener, which takes only
    // PlatformManagedOAuthStateListener.
    onEachListener(listener -> action.accept(((PlatformManagedOAuthStateListener) listener)));
  }

  String getRevisionToken() {
    return this.revisionToken;
  }

}
