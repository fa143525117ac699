package com.garletia.service.http.impl.service.ws;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.http.api.ws.WebSocket;

/**
 * Helpers shared by the WebSocket classes of the service.
 */
public final class WebSocketUtils {

  private WebSocketUtils() {}

  /**
   * Returns a future that has already failed with the given throwable.
   */
  public static <T> CompletableFuture<T> failedFuture(Throwable t) {
    return CompletableFuture.failedFuture(t);
  }

  /**
   * Unwraps the future's wrapper exceptions and states which socket failed.
   */
  public static Throwable mapWsException(Throwable t, WebSocket webSocket) {
    Throwable cause = t;
    while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
      cause = cause.getCause();
    }
    return new MuleRuntimeException(createStaticMessage(String.format("WebSocket '%s' to %s failed: %s", webSocket.getId(),
                                                                      webSocket.getUri(), cause.getMessage())),
                                    cause);
  }
}
