package com.garletia.service.http.impl.service.client.ws;

import static java.lang.String.format;

import com.garletia.service.http.impl.service.client.ws.reconnect.OutboundWebSocketReconnectionHandler;
import com.garletia.service.http.impl.service.ws.WebSocketUtils;
import com.ning.http.client.providers.grizzly.websocket.GrizzlyWebSocketAdapter;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.WriteResult;
import org.glassfish.grizzly.memory.Buffers;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketProtocol;

/**
 * A WebSocket this runtime opened as a client. Frames are built by the socket's protocol handler (masked, with the
 * continuation state of fragmented messages) and written as they are, so one frame can go to many sockets. A socket that
 * is not closed on purpose can be reconnected.
 */
public class OutboundWebSocket implements WebSocket {

  private final String id;
  private final URI uri;
  private final WebSocketProtocol protocol;
  private final GrizzlyWebSocketAdapter socket;
  private final OutboundWebSocketReconnectionHandler reconnectionHandler;
  private final ProtocolHandler protocolHandler;
  /**
   * Set only by close. It tells a socket closed on purpose apart from one that dropped, while
   * isConnected reads the live socket.
   */
  private volatile boolean closed = false;

  public OutboundWebSocket(String id, URI uri, WebSocketProtocol protocol, GrizzlyWebSocketAdapter socket,
                           OutboundWebSocketReconnectionHandler reconnectionHandler) {
    this.id = id;
    this.uri = uri;
    this.protocol = protocol;
    this.socket = socket;
    this.reconnectionHandler = reconnectionHandler;
    this.protocolHandler = protocolHandlerOf(socket);
  }

  /**
   * Reads the private protocolHandler field of the Grizzly SimpleWebSocket by reflection. If the
   * field cannot be reached, construction fails with IllegalStateException.
   */
  private static ProtocolHandler protocolHandlerOf(GrizzlyWebSocketAdapter socket) {
    try {
      Field field = SimpleWebSocket.class.getDeclaredField("protocolHandler");
      field.setAccessible(true);
      return (ProtocolHandler) field.get(socket.getGrizzlyWebSocket());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot reach the protocol handler of the WebSocket", e);
    }
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public WebSocketProtocol getProtocol() {
    return protocol;
  }

  @Override
  public boolean isConnected() {
    return socket.isOpen();
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public boolean supportsReconnection() {
    return true;
  }

  @Override
  public CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate, Scheduler scheduler) {
    return reconnectionHandler.reconnect(this, retryPolicyTemplate, scheduler);
  }

  /**
   * The handler keeps the continuation state of fragmented messages, so the fragments of one
   * message must be framed in order, first to last.
   */
  @Override
  public byte[] toTextFrame(String text, boolean last) {
    return protocolHandler.frame(protocolHandler.toDataFrame(text, last));
  }

  @Override
  public byte[] toBinaryFrame(byte[] bytes, boolean last) {
    return protocolHandler.frame(protocolHandler.toDataFrame(bytes, last));
  }

  @Override
  public CompletableFuture<Void> sendFrame(byte[] frame) {
    // Nothing is written when the socket is not open; the returned future has already failed.
    if (!isConnected()) {
      return WebSocketUtils.failedFuture(new IllegalStateException(format("WebSocket '%s' is not connected", id)));
    }
    CompletableFuture<Void> future = new CompletableFuture<>();
    Connection connection = protocolHandler.getConnection();
    // The bytes go straight to the connection without being framed again, so one prebuilt frame
    // can be sent to many sockets.
    connection.write(Buffers.wrap(connection.getTransport().getMemoryManager(), frame))
        .addCompletionHandler(new CompletionHandler<WriteResult>() {

          @Override
          public void cancelled() {
            future.cancel(false);
          }

          @Override
          public void failed(Throwable throwable) {
            future.completeExceptionally(throwable);
          }

          @Override
          public void completed(WriteResult result) {
            future.complete(null);
          }

          @Override
          public void updated(WriteResult result) {}
        });
    return future;
  }

  @Override
  public CompletableFuture<Void> close(int code, String reason) {
    // Marked closed before the close is sent, so a concurrent broadcast will not try to reconnect
    // it. The returned future does not wait for the close handshake.
    closed = true;
    socket.getGrizzlyWebSocket().close(code, reason);
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public String toString() {
    return format("OutboundWebSocket{id=%s, uri=%s}", id, uri);
  }
}
