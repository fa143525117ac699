/*
 * Extends the Grizzly HTTP client with name resolution for each request and failover across a
 * host's resolved addresses. Each request gets one NameResolvingRequestBuilder, chosen by proxy
 * settings and kept in requestBuilders. Retries of the same request reuse it, and
 * hasMoreAddressesToRetry asks it whether another address remains. send, sendAsync and
 * openWebSocket retry socket or connect failures while addresses remain, and remove the entry once
 * the request ends. The empty doConfigureProxy keeps proxy setup out of the parent, since the
 * builders handle it.
 */
package com.garletia.service.http.impl.service.client;

import com.garletia.service.http.impl.service.HostNameResolver;
import com.garletia.service.http.impl.service.client.builder.DirectNameResolvingRequestBuilder;
import com.garletia.service.http.impl.service.client.builder.NameResolvingRequestBuilder;
import com.garletia.service.http.impl.service.client.builder.NoNameResolvingRequestHandler;
import com.garletia.service.http.impl.service.client.builder.ProxyNameResolvingRequestBuilder;
import com.garletia.service.http.impl.service.client.ws.OutboundWebSocket;
import com.garletia.service.http.impl.service.client.ws.OutboundWebSocketListener;
import com.garletia.service.http.impl.service.client.ws.reconnect.OutboundWebSocketReconnectionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.AsyncHttpClientConfigDefaults;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.providers.grizzly.websocket.GrizzlyWebSocketAdapter;
import com.ning.http.client.ws.BadStatusCodeException;
import com.ning.http.client.ws.WebSocketUpgradeHandler;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.exception.InvalidStatusCodeException;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketProtocol;
import org.mule.service.http.impl.service.client.GrizzlyHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EEGrizzlyHttpClient extends GrizzlyHttpClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(EEGrizzlyHttpClient.class);
  /**
   * Static and not final, so refreshSystemProperties can read the proxy system property defaults
   * again. The value is shared by every instance.
   */
  private static boolean AHC_PROXY_PROPERTIES = AsyncHttpClientConfigDefaults.defaultUseProxyProperties();

  private final HostNameResolver hostNameResolver;
  /**
   * Concurrent because requests from many threads add and remove entries. Keying by request lets a
   * retry of the same request get its stored builder back instead of a new one.
   */
  private final Map<HttpRequest, NameResolvingRequestBuilder> requestBuilders = new ConcurrentHashMap<>();

  public EEGrizzlyHttpClient(HttpClientConfiguration config, SchedulerService schedulerService,
                             SchedulerConfig schedulersConfig, HostNameResolver hostNameResolver) {
    super(config, schedulerService, schedulersConfig);
    this.hostNameResolver = hostNameResolver;
  }

  /**
   * This client takes care of the proxy configurations. Thus, the GrizzlyHttpClient should not configure it.
   */
  @Override
  protected void doConfigureProxy(AsyncHttpClientConfig.Builder clientConfigBuilder, ProxyConfig proxyConfig) {}

  /**
   * Builds or obtains an existing request wrapper based on the specified request. It prioritize the proxy config specified
   * at the request's options and then use the client's proxy config.
   *
   * @param request the request we want to get a builder for
   * @param options the options for the request
   * @return a builder of the specified request
   * @throws IOException in case of an address lookup error
   */
  @Override
  protected RequestBuilder createRequestBuilder(HttpRequest request, HttpRequestOptions options,
                                                RequestConfigurer requestConfigurer)
      throws IOException {
    // Only the first call for a request builds and configures a builder. Later calls, such as
    // retries, return the stored one, and the configurer is not run again.
    if (!requestBuilders.containsKey(request)) {
      NameResolvingRequestBuilder requestBuilder = doCreateRequestBuilder(request, options);
      requestConfigurer.configure(requestBuilder);

      requestBuilders.put(request, requestBuilder);
    }

    return requestBuilders.get(request);
  }

  /**
   * Removes the unused later request wrappers (previous to the redirect) from the builders map.
   *
   * @param redirectRequest is the request that is going to be sent to the server
   */
  @Override
  protected void onCompleteRedirect(HttpRequest redirectRequest) {
    if (redirectRequest != null) {
      // The null guard matters because ConcurrentHashMap.remove throws NullPointerException on a
      // null key.
      requestBuilders.remove(redirectRequest);
    }
  }

  private NameResolvingRequestBuilder doCreateRequestBuilder(HttpRequest request, HttpRequestOptions options) {
    // The request's own proxy config takes priority over the client's. With neither, proxy system
    // properties select the builder that does no name resolution.
    ProxyConfig proxyConfig = options.getProxyConfig().orElse(getProxyConfig());
    // options.getProxyConfig().orElse always calls getProxyConfig(). For example, with no request
    // proxy, no client proxy and proxy system properties enabled, the
    // NoNameResolvingRequestHandler is chosen.
    if (proxyConfig != null) {
      return new ProxyNameResolvingRequestBuilder(request, hostNameResolver, proxyConfig);
    } else if (AHC_PROXY_PROPERTIES) {
      return new NoNameResolvingRequestHandler(request, hostNameResolver);
    } else {
      return new DirectNameResolvingRequestBuilder(request, hostNameResolver);
    }
  }

  @Override
  public HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException {
    try {
      return super.send(request, options);
    } catch (SocketException e) {
      SocketException lastRetriableException = e;
      // Only SocketException enters this loop. IOException and TimeoutException of other kinds
      // leave send at once. Each retry resends through the same stored builder, and when no
      // addresses remain, the last socket failure is thrown.
      while (hasMoreAddressesToRetry(request)) {
        try {
          logAddressRetrying(request, e);
          return super.send(request, options);
        } catch (SocketException se) {
          lastRetriableException = se;
        }
      }
      logAddressesDepleted(request);
      throw lastRetriableException;
    } finally {
      // Runs on success and on failure, so finished requests never stay in the map and
      // getRequestBuildersSize counts only requests still in flight.
      requestBuilders.remove(request);
    }
  }

  @Override
  public CompletableFuture<HttpResponse> sendAsync(final HttpRequest request, final HttpRequestOptions options) {
    final CompletableFuture<HttpResponse> future = new CompletableFuture<>();

    super.sendAsync(request, options).whenComplete((response, exception) -> {
      // A non-null response means success. Otherwise exception holds the failure.
      if (response != null) {
        requestBuilders.remove(request);
        future.complete(response);
      } else {
        if (exception instanceof SocketException) {
          if (hasMoreAddressesToRetry(request)) {
            logAddressRetrying(request, exception);
            // The entry is not removed before retrying, so the nested call finds the same builder.
            // That nested call removes the entry itself when it ends, and this callback only
            // relays its outcome to the outer future.
            sendAsync(request, options).whenComplete((recResponse, recException) -> {
              if (recResponse != null) {
                future.complete(recResponse);
              } else {
                future.completeExceptionally(recException);
              }
            });
          } else {
            logAddressesDepleted(request);
            requestBuilders.remove(request);
            future.completeExceptionally(exception);
          }
        } else {
          // Failures other than SocketException are not retried.
          requestBuilders.remove(request);
          future.completeExceptionally(exception);
        }
      }
    });
    return future;
  }

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                                    WebSocketCallback callback) {
    final CompletableFuture<WebSocket> future = new CompletableFuture<>();
    try {
      Request effectiveRequest = createGrizzlyRequest(request, requestOptions);
      final OutboundWebSocketListener socketListener = new OutboundWebSocketListener(socketId, callback);

      AsyncHttpClient.BoundRequestBuilder reqBuilder = asyncHttpClient.prepareRequest(effectiveRequest);
      WebSocketUpgradeHandler upgradeHandler = new WebSocketUpgradeHandler.Builder().addWebSocketListener(socketListener).build();
      ListenableFuture<com.ning.http.client.ws.WebSocket> listenable = reqBuilder.execute(upgradeHandler);
      // Runnable::run runs the listener on whichever thread completes the upgrade future.
      listenable.addListener(() -> {
        try {
          // get rethrows a failed upgrade wrapped in ExecutionException, which is why the cause is
          // checked below.
          com.ning.http.client.ws.WebSocket ws = listenable.get();
          // The handler keeps this client and the original request and options, so the socket can
          // be reopened later.
          OutboundWebSocketReconnectionHandler reconnectionHandler =
              new OutboundWebSocketReconnectionHandler(this, request, requestOptions, socketId, callback);
          OutboundWebSocket socket = new OutboundWebSocket(socketId, request.getUri(),
                                                           WebSocketProtocol.forScheme(request.getUri().getScheme()),
                                                           (GrizzlyWebSocketAdapter) ws, reconnectionHandler);
          socketListener.setSocket(socket);
          requestBuilders.remove(request);
          future.complete(socket);
        } catch (Throwable t) {
          // Only a ConnectException cause is retried. Other upgrade failures end the attempt and
          // drop the entry.
          if (t.getCause() instanceof ConnectException) {
            // connection refused: retry with the next resolved address, if any
            if (hasMoreAddressesToRetry(request)) {
              // As in sendAsync, the entry stays so the recursive call reuses the builder, and the
              // nested call removes it on completion.
              openWebSocket(request, requestOptions, socketId, callback).whenComplete((recResponse, recException) -> {
                if (recResponse != null) {
                  future.complete(recResponse);
                } else {
                  future.completeExceptionally(recException);
                }
              });
            } else {
              requestBuilders.remove(request);
              future.completeExceptionally(mapException(t));
            }
          } else {
            requestBuilders.remove(request);
            future.completeExceptionally(mapException(t));
          }
        }
      }, Runnable::run);
    } catch (Exception e) {
      // Failures while building the request complete the future exceptionally instead of being
      // thrown to the caller.
      future.completeExceptionally(mapException(e));
    }
    return future;
  }

  /**
   * Unwraps one level of ExecutionException, then turns BadStatusCodeException into
   * InvalidStatusCodeException with the same status. For example, an upgrade answered with 404
   * yields InvalidStatusCodeException(404). Any other throwable is returned unchanged.
   */
  private Throwable mapException(Throwable t) {
    Object o = t;
    if (o instanceof ExecutionException) {
      o = ((Throwable) o).getCause();
    }
    if (o instanceof BadStatusCodeException) {
      o = new InvalidStatusCodeException(((BadStatusCodeException) o).getStatus());
    }
    return (Throwable) o;
  }

  protected void logAddressRetrying(final HttpRequest request, Throwable e) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Retrying request to '{}' because of {} ({})", request.getUri(), e.getClass().getName(), e.getMessage());
    }
  }

  protected void logAddressesDepleted(final HttpRequest request) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Available addresses depleted for request to '{}'. Throwing Exception...", request.getUri());
    }
  }

  protected boolean hasMoreAddressesToRetry(final HttpRequest request) {
    // Expects an entry for the request, so it is only meaningful after createRequestBuilder has
    // run for that request and before the entry is removed.
    return requestBuilders.get(request).hasNextResolvedAddresses();
  }

  public static void refreshSystemProperties() {
    // Builders already created keep the builder type chosen when they were made. Only later
    // requests see the new value.
    AHC_PROXY_PROPERTIES = AsyncHttpClientConfigDefaults.defaultUseProxyProperties();
  }

  public int getRequestBuildersSize() {
    return requestBuilders.size();
  }
}
