// Stand-in for the runtime host's WebSocket contract: called members only.
package org.mule.runtime.http.api.ws;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;

public interface WebSocket {

  String getId();

  URI getUri();

  WebSocketProtocol getProtocol();

  boolean isConnected();

  boolean isClosed();

  boolean supportsReconnection();

  CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate, Scheduler scheduler);

  CompletableFuture<Void> sendFrame(byte[] frame);

  byte[] toTextFrame(String text, boolean last);

  byte[] toBinaryFrame(byte[] bytes, boolean last);

  CompletableFuture<Void> close(int code, String reason);
}
