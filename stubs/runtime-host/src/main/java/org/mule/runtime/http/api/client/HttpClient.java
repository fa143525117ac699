// Stand-in for the runtime host's HTTP client contract: called members only.
package org.mule.runtime.http.api.client;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.ws.WebSocket;

public interface HttpClient {

  void start();

  void stop();

  default HttpResponse send(HttpRequest request) throws IOException, TimeoutException {
    return send(request, HttpRequestOptions.builder().build());
  }

  HttpResponse send(HttpRequest request, HttpRequestOptions options) throws IOException, TimeoutException;

  CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options);

  /**
   * Only a client that supports WebSockets opens them.
   */
  default CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                                     WebSocketCallback callback) {
    throw new UnsupportedOperationException("This client does not open WebSockets");
  }
}
