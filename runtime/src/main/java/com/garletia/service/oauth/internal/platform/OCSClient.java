/*
 * Sends authenticated HTTP requests to the connection store's REST API, to fetch a connection's
 * token, refresh it, or read its descriptor. Each request first obtains a bearer token from an
 * inner client-credentials dancer, which initCoreServicesDancer must create before any request.
 * URLs are built from the platform URL, a version prefix, the organization id and the connection
 * URI. ocsRequest sends with a fixed timeout and retries once with a refreshed bearer token on
 * 401. It fails the future on other non-2xx codes, using the message field of the JSON error body
 * when present. Descriptor responses are mapped through an expression into an immutable
 * descriptor.
 */
package com.garletia.service.oauth.internal.platform;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.request.HttpRequestBuilder;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.oauth.api.ClientCredentialsOAuthDancer;
import org.mule.runtime.oauth.api.OAuthService;
import org.mule.runtime.oauth.api.PlatformManagedConnectionDescriptor;
import org.mule.runtime.oauth.api.exception.RequestAuthenticationException;
import org.mule.runtime.oauth.api.state.ResourceOwnerOAuthContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCS client wrapper to perform actions with Anypoint OCS.
 */
public class OCSClient implements Stoppable {

  private static final Logger LOGGER = LoggerFactory.getLogger(OCSClient.class);

  private static final DataType CONNECTION_DESCRIPTOR_DATA_TYPE =
      DataType.fromType(DefaultPlatformManagedConnectionDescriptor.class);
  /**
   * Keeps only id, displayName, uri and parameters from the JSON payload, shaped as
   * DefaultPlatformManagedConnectionDescriptor.
   */
  private static final String DESCRIPTOR_MAPPING_EXPRESSION = "#[{ id : payload.id, displayName: payload.displayName, uri : payload.uri, parameters:  payload.parameters}]";
  /**
   * Response timeout of 60,000 ms, applied to every request this client sends.
   */
  private static final HttpRequestOptions OCS_REQUEST_OPTIONS = HttpRequestOptions.builder().responseTimeout(60_000).build();
  private static final String DEFAULT_API_VERSION = "v1";
  private static final String API_PREFIX_FORMAT = "/api/%s";

  /**
   * Query parameter name under which a refresh sends the revision token.
   */
  public static final String REVISION_TOKEN_QUERY_PARAM = "rev";

  private final HttpClient httpClient;
  private final OCSSettings settings;
  private final OAuthService oauthService;
  private final ExpressionLanguage expressionLanguage;
  private final String apiPrefix;

  /**
   * Null until initCoreServicesDancer runs. Every token method checks it first through
   * assertDancerSet.
   */
  private ClientCredentialsOAuthDancer dancer;

  public static class OCSClientFactory {

    public OCSClient create(HttpClient httpClient, OCSSettings settings, ExpressionLanguage expressionLanguage,
                            OAuthService oauthService) {
      return new OCSClient(httpClient, settings, expressionLanguage, oauthService);
    }

    /**
     * Private constructor: instances come only from getFactory(), which returns a new factory on
     * each call.
     */
    private OCSClientFactory() {
    }

  }

  public static OCSClientFactory getFactory() {
    return new OCSClientFactory();
  }

  private OCSClient(HttpClient httpClient, OCSSettings settings, ExpressionLanguage expressionLanguage,
                    OAuthService oauthService) {
    this.httpClient = httpClient;
    this.settings = settings;
    this.expressionLanguage = expressionLanguage;
    this.oauthService = oauthService;
    // Computed once, so the version in the settings is read only at construction.
    this.apiPrefix = getApiPrefix(settings);
  }

  private String getApiPrefix(OCSSettings settings) {
    String apiVersion = settings.getApiVersion();
    // Example: a null version gives "/api/v1"; version "v2" gives "/api/v2".
    return String.format(API_PREFIX_FORMAT, apiVersion == null ? DEFAULT_API_VERSION : apiVersion);
  }

  /**
   * Stops the client
   *
   * @throws MuleException
   */
  @Override
  public void stop() throws MuleException {
    // Stops only the HTTP client passed in at construction; the inner dancer is not stopped here.
    httpClient.stop();
  }

  /**
   * Requests an access token stored in connection identified by the {@code connectionUri}
   *
   * @param connectionUri identifies the connection
   * @return a response future with the storeGetResult
   * @throws RequestAuthenticationException if failed to authenticate to CS
   */
  public CompletableFuture<HttpResponse> getAccessToken(String connectionUri) throws RequestAuthenticationException {
    LOGGER.info("Fetching access token for connection {}", connectionUri);
    // The store request is sent only after the bearer token future completes. If obtaining that
    // token fails, no request is made and the returned future fails.
    return getCoreServicesAccessToken().thenCompose(csToken -> {
      String uri = getAccessTokenUrl(connectionUri);
      return ocsRequest(csToken, uri, HttpConstants.Method.GET);
    });
  }

  /**
   * Requests a new access token for the connection identified by {@code connectionUri} passing the appropriate {@code revisionToken}.
   *
   * @param connectionUri  identifies the connection
   * @param revisionToken the token to indicate which revision to base the new token on
   * @return a response future with the storeGetResult
   * @throws RequestAuthenticationException if failed to authenticate to CS
   */
  public CompletableFuture<HttpResponse> refreshToken(String connectionUri,
                                                      String revisionToken) throws RequestAuthenticationException {
    LOGGER.info("Refreshing token for connection {} using revision token {}", connectionUri, revisionToken);
    return getCoreServicesAccessToken().thenCompose(csToken -> {
      String uri = getRefreshTokenUrl(connectionUri);
      MultiMap.StringMultiMap queryParams = new MultiMap.StringMultiMap();
      // With no revision token yet, the POST goes out without the rev parameter.
      if (revisionToken != null) {
        queryParams.put(REVISION_TOKEN_QUERY_PARAM, revisionToken);
      }

      return ocsRequest(csToken, uri, HttpConstants.Method.POST, queryParams);
    });
  }

  /**
   * Retrieves a {@link PlatformManagedConnectionDescriptor} from OCS, that represents a connection.
   *
   * @param connectionUri the connection URI for the connection that is being retrieved
   * @return the {@link PlatformManagedConnectionDescriptor} for the connection identified by {@code connectionUri}
   * @throws RequestAuthenticationException if failed to authenticate to CS
   */
  public CompletableFuture<PlatformManagedConnectionDescriptor> getConnectionDescriptor(String connectionUri)
      throws RequestAuthenticationException {
    LOGGER.debug("Fetching connection descriptor for connection {}", connectionUri);
    return getCoreServicesAccessToken().thenCompose(csToken -> {
      String uri = getConnectionDescriptorUrl(connectionUri);
      // Only a 2xx response, or a 401 that remains after the retry, reaches this mapping; other
      // status codes have already failed the future.
      return ocsRequest(csToken, uri, HttpConstants.Method.GET).thenApply(response -> {
        InputStream responseBody = response.getEntity().getContent();
        try {
          // The raw body stream is bound as JSON so the mapping expression can read its fields.
          BindingContext bindingContext = BindingContext.builder()
              .addBinding("payload", new TypedValue<>(responseBody, DataType.JSON_STRING))
              .build();
          TypedValue<PlatformManagedConnectionDescriptor> descriptor =
              (TypedValue<PlatformManagedConnectionDescriptor>) expressionLanguage.evaluate(DESCRIPTOR_MAPPING_EXPRESSION,
                                                                                            CONNECTION_DESCRIPTOR_DATA_TYPE,
                                                                                            bindingContext);

          // The mapped descriptor is wrapped in an ImmutablePlatformManagedConnectionDescriptor
          // before it is returned.
          return new ImmutablePlatformManagedConnectionDescriptor(descriptor.getValue());
        } finally {
          // The body stream is closed once the mapping returns or throws.
          IOUtils.closeQuietly(responseBody);
        }
      });
    });
  }

  private CompletableFuture<HttpResponse> ocsRequest(String csToken, String uri, HttpConstants.Method method) {
    // Both shorter overloads pass true, so each public request allows one retry after a 401.
    return ocsRequest(csToken, uri, method, null, true);
  }

  private CompletableFuture<HttpResponse> ocsRequest(String csToken, String uri, HttpConstants.Method method,
                                                     MultiMap<String, String> queryParams) {
    return ocsRequest(csToken, uri, method, queryParams, true);
  }

  private CompletableFuture<HttpResponse> ocsRequest(String csToken, String uri, HttpConstants.Method method,
                                                     MultiMap<String, String> queryParams,
                                                     boolean refreshOnUnauthorized) {
    return httpClient.sendAsync(coreServicesRequest(uri, csToken, method, queryParams), OCS_REQUEST_OPTIONS)
        .thenCompose(originalResponse -> {
          int statusCode = originalResponse.getStatusCode();
          // Example: a first 401 refreshes the bearer token and resends once with the flag false.
          // If that resend also returns 401, it is logged and the 401 response is passed on
          // unchanged.
          if (isStatusCodeUnauthorized(statusCode)) {
            if (refreshOnUnauthorized) {
              LOGGER.info("Anypoint Platform access token expired. Request to {} returned status code {}. Attempting to refresh access token",
                          uri, statusCode);
              return refreshCoreServicesAccessToken()
                  .thenCompose(refreshedToken -> ocsRequest(refreshedToken, uri, method, queryParams, false));
            } else {
              LOGGER.info("Refresh token of Anypoint Platform access token failed with status code {}. Will not retry.",
                          statusCode);
            }
          } else {
            if (!isStatusCodeSuccessful(statusCode)) {
              // handleOcsError always throws. Inside thenCompose, the exception completes the
              // returned future exceptionally.
              handleOcsError(originalResponse, statusCode, uri);
            }
          }

          // Reached for 2xx responses and for a 401 after the retry was already used.
          return CompletableFuture.completedFuture(originalResponse);
        });
  }

  String getAccessTokenUrl(String connectionUri) {
    // Example: platform URL P, organization O and connection C give P +
    // "/api/v1/organizations/O/connections/C/token".
    return settings.getPlatformUrl() +
        apiPrefix +
        "/organizations/" + settings.getOrganizationId() + "/connections/"
        + connectionUri + "/token";
  }

  String getRefreshTokenUrl(String connectionUri) {
    // Same path as getAccessTokenUrl; a refresh differs only by POST and the optional rev
    // parameter.
    return settings.getPlatformUrl() +
        apiPrefix +
        "/organizations/" + settings.getOrganizationId() + "/connections/"
        + connectionUri + "/token";
  }

  String getConnectionDescriptorUrl(String connectionUri) {
    // The descriptor path is the connection's own path, without the "/token" suffix.
    return settings.getPlatformUrl() +
        apiPrefix +
        "/organizations/" + settings.getOrganizationId() + "/connections/"
        + connectionUri;
  }

  private HttpRequest coreServicesRequest(String uri, String csAccessToken,
                                          HttpConstants.Method method, MultiMap<String, String> queryParams) {
    // The bearer token from the inner dancer goes in the Authorization header of every request.
    HttpRequestBuilder builder = HttpRequest.builder()
        .uri(uri)
        .method(method)
        .addHeader("Authorization", "bearer " + csAccessToken);

    // GET calls pass null here, so their requests carry no query parameters.
    if (queryParams != null) {
      builder.queryParams(queryParams);
    }

    return builder.build();
  }

  /*
   * Core services access token methods
   */
  private CompletableFuture<String> getCoreServicesAccessToken() throws RequestAuthenticationException {
    assertDancerSet();
    // Returns the inner dancer's token future, which may already be complete.
    return dancer.accessToken();
  }

  private CompletableFuture<String> refreshCoreServicesAccessToken() {
    assertDancerSet();
    // refreshToken() yields no value, so the new token is read from the inner dancer's context
    // once the refresh completes.
    return dancer.refreshToken()
        .thenApply(v -> dancer.getContext().getAccessToken());
  }

  void initCoreServicesDancer(LockFactory lockProvider,
                              Map<String, ResourceOwnerOAuthContext> tokensStore,
                              MuleExpressionLanguage expressionLanguage) {
    // Once the dancer is set, later calls return here without taking the lock, and their arguments
    // are ignored.
    if (dancer != null) {
      return;
    }

    synchronized (this) {
      // Rechecked under the lock so two concurrent first calls build only one dancer.
      if (dancer != null) {
        return;
      }

      Preconditions.checkState(oauthService != null, "oauthService has not been set");
      try {
        // The dancer is named after the platform URL and takes its client credentials, token URL
        // and credential location from the settings.
        dancer = (ClientCredentialsOAuthDancer) oauthService
            .clientCredentialsGrantTypeDancerBuilder(lockProvider, tokensStore, expressionLanguage)
            .name("OCS@" + settings.getPlatformUrl())
            .encoding(settings.getEncoding())
            .clientCredentials(settings.getClientId(), settings.getClientSecret())
            .tokenUrl(settings.getTokenUrl())
            .withClientCredentialsIn(settings.getClientCredentialsLocation())
            .build();
        // Initialised and then started, so it can issue tokens before the first store request.
        LifecycleUtils.initialiseIfNeeded(dancer);
        LifecycleUtils.startIfNeeded(dancer);
      } catch (Exception e) {
        // Any build, initialise or start failure surfaces as a MuleRuntimeException with the
        // original as its cause.
        throw new MuleRuntimeException(I18nMessageFactory
            .createStaticMessage("Could not obtain access token from Anypoint Platform"), e);
      }
    }
  }

  private boolean isStatusCodeSuccessful(int statusCode) {
    // Example: 204 counts as success; 199 and 300 do not.
    return statusCode >= 200 && statusCode < 300;
  }

  private boolean isStatusCodeUnauthorized(int statusCode) {
    return statusCode == HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode();
  }

  private void handleOcsError(HttpResponse errorResponse, int statusCode, String uri) {
    // Stays null if the body cannot be read or has no message field; the error is then thrown
    // without a message part.
    String errorMessage = null;
    InputStream content = errorResponse.getEntity().getContent();
    try {
      BindingContext bindingContext = BindingContext.builder()
          .addBinding("payload", new TypedValue<>(content, DataType.JSON_STRING))
          .build();
      // Reads the message field of the JSON error body as a string.
      errorMessage = (String) expressionLanguage.evaluate("#[payload.message]", DataType.STRING, bindingContext).getValue();
    } catch (Exception e) {
      if (LOGGER.isErrorEnabled()) {
        LOGGER.error(String.format("Failed to retrieve error message from request to %s with status code %d .", uri,
                                   statusCode),
                     e);
      }
    } finally {
      IOUtils.closeQuietly(content);
    }

    // Both branches throw. Example: a 403 with message "x" gives "Got status code 403 when trying
    // when making a request to : <uri> . Message : x".
    if (StringUtils.isBlank(errorMessage)) {
      throw new MuleRuntimeException(I18nMessageFactory
          .createStaticMessage(String.format("Got status code %d when trying when making a request to : %s",
                                             statusCode, uri)));
    } else {
      throw new MuleRuntimeException(I18nMessageFactory
          .createStaticMessage(String.format("Got status code %d when trying when making a request to : %s . Message : %s",
                                             statusCode, uri, errorMessage)));
    }
  }

  private void assertDancerSet() {
    // Fails the precondition check with this message while initCoreServicesDancer has not yet set
    // the dancer.
    Preconditions.checkState(dancer != null, "Core Services Dancer not yet initialized");
  }
}
