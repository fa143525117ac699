/*
 * Reopens an outbound WebSocket by opening a new one through the HTTP client with the stored
 * request, options, socket id and callback. Each attempt runs under a caller-supplied retry
 * policy, with delays handled by the given scheduler.
 */
package com.garletia.service.http.impl.service.client.ws.reconnect;

import com.garletia.service.http.impl.service.client.ws.OutboundWebSocket;
import com.garletia.service.http.impl.service.ws.WebSocketUtils;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

/**
 * Handles the reconnection of the provided {@link OutboundWebSocket}.
 */
public class OutboundWebSocketReconnectionHandler {

  private final HttpClient httpClient;
  private final HttpRequest request;
  private final HttpRequestOptions requestOptions;
  private final String socketId;
  private final WebSocketCallback callback;

  public OutboundWebSocketReconnectionHandler(HttpClient httpClient, HttpRequest request, HttpRequestOptions requestOptions,
                                              String socketId, WebSocketCallback callback) {
    this.httpClient = httpClient;
    this.request = request;
    this.requestOptions = requestOptions;
    this.socketId = socketId;
    this.callback = callback;
  }


  /**
   * @param webSocket           the failed {@link OutboundWebSocket} that needs to be reconnected
   * @param retryPolicyTemplate the reconnection strategy
   * @param scheduler           a scheduler to delay the reconnection
   * @return a {@link CompletableFuture} which completes when the reconnection succeeds or fails
   */
  public CompletableFuture<WebSocket> reconnect(OutboundWebSocket webSocket,
                                                RetryPolicyTemplate retryPolicyTemplate,
                                                Scheduler scheduler) {
    // Each attempt calls openWebSocket again with the stored values. The retry predicate allows
    // another attempt only while the original socket is not closed. The two callbacks do nothing,
    // and errors are mapped through WebSocketUtils.mapWsException with the original socket before
    // they reach the returned future.
    return retryPolicyTemplate.applyPolicy(() -> httpClient.openWebSocket(request, requestOptions, socketId, callback),
                                           t -> !webSocket.isClosed(),
                                           t -> {
                                           },
                                           t -> {
                                           },
                                           t -> WebSocketUtils.mapWsException(t, webSocket),
                                           scheduler);
  }
}
