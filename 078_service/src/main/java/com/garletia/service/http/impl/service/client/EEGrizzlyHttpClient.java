/*
 * Extends the Grizzly HTTP client so a request that fails with a socket error is retried against
 * the next resolved address of its host. One name-resolving request builder is kept per in-flight
 * request in a concurrent map: createRequestBuilder fills it, every retry reuses that entry,
 * hasMoreAddressesToRetry asks it whether addresses remain, and send, sendAsync and openWebSocket
 * remove it once the request succeeds or fails for good.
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
import com.ning.http.client.Request;
import com.ning.http.client.RequestBuilder;
import com.ning.http.client.providers.grizzly.websocket.GrizzlyWebSocketAdapter;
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
   * Read when the class loads and used for every builder created later; not final so
   * refreshSystemProperties can re-read it.
   */
  private static boolean AHC_PROXY_PROPERTIES = AsyncHttpClientConfigDefaults.defaultUseProxyProperties();

  private final HostNameResolver hostNameResolver;
  /**
   * An entry lives from the first createRequestBuilder call for a request until that request
   * finishes, so the builder's address position survives retries.
   */
  private final Map<HttpRequest, NameResolvingRequestBuilder> requestBuilders = new ConcurrentHashMap<>();

  public EEGrizzlyHttpClient(HttpClientConfiguration config,
                             SchedulerService schedulerService,
                             SchedulerConfig schedulersConfig,
                             HostNameResolver hostNameResolver) {
    super(config, schedulerService, schedulersConfig);
    this.hostNameResolver = hostNameResolver;
  }

  @Override
  protected void doConfigureProxy(AsyncHttpClientConfig.Builder builder, ProxyConfig proxyConfig) {
    // Nothing to do... EE proxy setup is done after creating the request instance
  }

  @Override
  protected RequestBuilder createRequestBuilder(HttpRequest request, HttpRequestOptions options,
                                                RequestConfigurer requestConfigurer)
      throws IOException {
    // In order to allow retry on failure to establish a connection, only one request builder should be used
    if (!requestBuilders.containsKey(request)) {
      // Built and configured once per request; a retry skips this block and reuses the stored
      // builder, which then serves its next resolved address.
      final NameResolvingRequestBuilder requestBuilder = doCreateRequestBuilder(request, options);
      requestConfigurer.configure(requestBuilder);
      requestBuilders.put(request, requestBuilder);
    }
    // Read back from the map so first calls and retries return the same instance.
    return requestBuilders.get(request);
  }

  @Override
  protected void onCompleteRedirect(HttpRequest redirectRequest) {
    // Should remove deprecated request after redirection is done
    if (redirectRequest != null) {
      requestBuilders.remove(redirectRequest);
    }
  }

  /**
   * Picks the builder in a fixed order: a proxy config gives the proxy builder, else the
   * system-property flag gives NoNameResolvingRequestHandler, else the direct builder. With no
   * request or client proxy and the flag true, NoNameResolvingRequestHandler is used.
   */
  private NameResolvingRequestBuilder doCreateRequestBuilder(HttpRequest request, HttpRequestOptions options) {
    // First check for explicitly set proxyConfig; a per-request proxy option overrides the client's
    ProxyConfig proxyConfig = options.getProxyConfig().orElse(getProxyConfig());
    if (proxyConfig != null) {
      return new ProxyNameResolvingRequestBuilder(request, hostNameResolver, proxyConfig);
    }
    // Then check for proxy settings from system properties
    else if (AHC_PROXY_PROPERTIES) {
      return new NoNameResolvingRequestHandler(request, hostNameResolver);
    }

    return new DirectNameResolvingRequestBuilder(request, hostNameResolver);
  }

  @Override
  public HttpResponse send(final HttpRequest request, final HttpRequestOptions options)
      throws IOException, TimeoutException {
    // Only SocketException leads to retries; other exceptions propagate from the first attempt,
    // still passing through the finally block.
    try {
      return super.send(request, options);
    } catch (SocketException e) {
      SocketException lastRetriableException = e;
      // Each pass re-enters super.send, which reuses the stored builder and so tries the next
      // address; the loop stops on the first success or when no addresses remain.
      while (hasMoreAddressesToRetry(request)) {
        try {
          logAddressRetrying(request, e);
          return super.send(request, options);
        } catch (SocketException se) {
          lastRetriableException = se;
        }
      }
      logAddressesDepleted(request);
      // Throws the failure of the last attempt, not the first.
      throw lastRetriableException;
    } finally {
      // Runs on success and on every failure so the request leaves no map entry.
      requestBuilders.remove(request);
    }
  }

  @Override
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
    final CompletableFuture<HttpResponse> future = new CompletableFuture<>();
    super.sendAsync(request, options).whenComplete((response, exception) -> {
      if (response != null) {
        requestBuilders.remove(request);
        future.complete(response);
        return;
      }
      // With addresses left, a recursive sendAsync retries and its own callback removes the
      // builder, so this level only forwards the outcome; otherwise the builder is removed and the
      // original exception passed on.
      if (exception instanceof SocketException) {
        if (hasMoreAddressesToRetry(request)) {
          logAddressRetrying(request, exception);
          this.sendAsync(request, options).whenComplete((recResponse, recException) -> {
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
        requestBuilders.remove(request);
        future.completeExceptionally(exception);
      }
    });

    return future;
  }

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                                    WebSocketCallback callback) {
    CompletableFuture<WebSocket> future = new CompletableFuture<>();

    try {
      // Errors thrown synchronously during setup are caught below and delivered through the
      // returned future rather than thrown.
      Request effectiveRequest = createGrizzlyRequest(request, requestOptions);

      OutboundWebSocketListener socketListener = new OutboundWebSocketListener(socketId, callback);
      AsyncHttpClient.BoundRequestBuilder reqBuilder = this.asyncHttpClient.prepareRequest(effectiveRequest);
      WebSocketUpgradeHandler upgradeHandler = new WebSocketUpgradeHandler.Builder().addWebSocketListener(socketListener)
          .build();
      final com.ning.http.client.ListenableFuture<com.ning.http.client.ws.WebSocket> listenable =
          reqBuilder.execute(upgradeHandler);
      // Runnable::run executes the listener directly on the thread that invokes it, with no
      // hand-off to a pool.
      listenable.addListener(() -> {
        try {
          com.ning.http.client.ws.WebSocket ws = listenable.get();

          OutboundWebSocketReconnectionHandler reconnectionHandler =
              new OutboundWebSocketReconnectionHandler(this, request, requestOptions, socketId, callback);

          OutboundWebSocket socket = new OutboundWebSocket(socketId, request.getUri(),
                                                           WebSocketProtocol
                                                               .forScheme(request.getUri().getScheme()),
                                                           (GrizzlyWebSocketAdapter) ws, reconnectionHandler);
          // The socket is attached to the listener before the future completes.
          socketListener.setSocket(socket);
          requestBuilders.remove(request);
          future.complete(socket);
        } catch (Throwable t) {
          // Only a ConnectException cause moves to the next address via a recursive openWebSocket,
          // whose listener removes the builder; other failures remove it here and complete with
          // the mapped exception.
          if (t.getCause() instanceof ConnectException) {
            if (hasMoreAddressesToRetry(request)) {
              this.openWebSocket(request, requestOptions, socketId, callback)
                  .whenComplete((recResponse, recException) -> {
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
      future.completeExceptionally(mapException(e));
    }

    return future;
  }

  /**
   * Unwraps one ExecutionException level, then turns a websocket BadStatusCodeException into
   * InvalidStatusCodeException with the same status: an ExecutionException caused by a bad status
   * of 404 becomes InvalidStatusCodeException(404). Other throwables pass through unchanged.
   */
  private Throwable mapException(Throwable t) {
    if (t instanceof ExecutionException) {
      t = t.getCause();
    }
    if (t instanceof com.ning.http.client.ws.BadStatusCodeException) {
      t = new InvalidStatusCodeException(((com.ning.http.client.ws.BadStatusCodeException) t).getStatus());
    }
    return t;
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

  /**
   * Looks up the builder stored for this request by createRequestBuilder, so it is meaningful only
   * while that entry exists.
   */
  protected boolean hasMoreAddressesToRetry(final HttpRequest request) {
    return requestBuilders.get(request).hasNextResolvedAddresses();
  }

  // Re-reads the proxy system properties setting
  public static void refreshSystemProperties() {
    // Only builders created after this call see the new value.
    AHC_PROXY_PROPERTIES = AsyncHttpClientConfigDefaults.defaultUseProxyProperties();
  }

  /**
   * Count of requests currently holding a stored builder.
   */
  public int getRequestBuildersSize() {
    return requestBuilders.size();
  }
}
