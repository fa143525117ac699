package com.garletia.service.http.impl.service.client.ws;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.ning.http.client.ws.WebSocket;
import com.ning.http.client.ws.WebSocketByteListener;
import com.ning.http.client.ws.WebSocketCloseCodeReasonListener;
import com.ning.http.client.ws.WebSocketTextListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the messages and the close of a client WebSocket to the {@link WebSocketCallback} of the socket.
 */
public class OutboundWebSocketListener implements WebSocketTextListener, WebSocketByteListener,
    WebSocketCloseCodeReasonListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(OutboundWebSocketListener.class);
  private static final DataType TEXT = DataType.builder().type(InputStream.class).mediaType(MediaType.TEXT).build();
  private static final DataType BINARY = DataType.builder().type(InputStream.class).mediaType(MediaType.BINARY).build();

  private final String socketId;
  private final WebSocketCallback callback;
  /**
   * Stays null until setSocket is called; until then messages reach the callback with a null
   * socket and closes are not reported.
   */
  private volatile OutboundWebSocket socket;

  public OutboundWebSocketListener(String socketId, WebSocketCallback callback) {
    this.socketId = socketId;
    this.callback = callback;
  }

  public void setSocket(OutboundWebSocket socket) {
    this.socket = socket;
  }

  @Override
  public void onMessage(String message) {
    // The text is encoded as UTF-8 bytes and handed on as a stream typed as text.
    callback.onMessage(socket, new TypedValue<>(new ByteArrayInputStream(message.getBytes(UTF_8)), TEXT));
  }

  @Override
  public void onMessage(byte[] message) {
    callback.onMessage(socket, new TypedValue<>(new ByteArrayInputStream(message), BINARY));
  }

  @Override
  public void onOpen(WebSocket websocket) {
    LOGGER.debug("WebSocket '{}' opened", socketId);
  }

  @Override
  public void onClose(WebSocket websocket) {}

  @Override
  public void onClose(WebSocket websocket, int code, String reason) {
    LOGGER.debug("WebSocket '{}' closed: {} {}", socketId, code, reason);
    if (socket != null) {
      callback.onClose(socket, code, reason);
    }
  }

  @Override
  public void onError(Throwable t) {
    // Errors are only logged at debug level; the callback is not told.
    LOGGER.debug("WebSocket '{}' failed: {}", socketId, t.getMessage());
  }
}
