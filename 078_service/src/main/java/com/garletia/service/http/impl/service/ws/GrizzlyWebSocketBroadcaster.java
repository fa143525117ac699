/*
 * Sends one stream of content to a collection of WebSockets, as text frames when the media type is
 * string-representable and as binary frames otherwise. The stream is read in chunks of up to 8192
 * bytes, and each chunk goes to every socket before the next one is sent. When there is more than
 * one chunk, every chunk is sent as a fragment and only the last is marked final. Sockets that
 * fail are recorded by id, and reading stops once every socket has failed. A disconnected socket
 * can be reconnected first when the retry policy is enabled.
 */
package com.garletia.service.http.impl.service.ws;

import static java.lang.String.format;
import static java.lang.System.arraycopy;
import static java.util.Collections.newSetFromMap;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
import static org.mule.runtime.api.metadata.MediaTypeUtils.isStringRepresentable;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.retry.policy.NoRetryPolicyTemplate;
import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrizzlyWebSocketBroadcaster implements WebSocketBroadcaster {

  private static final Logger LOGGER = LoggerFactory.getLogger(GrizzlyWebSocketBroadcaster.class);

  @Override
  public CompletableFuture<Void> broadcast(Collection<WebSocket> sockets, TypedValue<InputStream> content,
                                           BiConsumer<WebSocket, Throwable> errorCallback) {
    // Uses a retry template that does no retries and no reconnection scheduler.
    return broadcast(sockets, content, errorCallback, new NoRetryPolicyTemplate(), null);
  }

  @Override
  public CompletableFuture<Void> broadcast(Collection<WebSocket> sockets, TypedValue<InputStream> content,
                                           BiConsumer<WebSocket, Throwable> errorCallback,
                                           RetryPolicyTemplate retryPolicyTemplate, Scheduler reconnectionScheduler) {
    return new BroadcastAction(sockets, content, errorCallback, retryPolicyTemplate, reconnectionScheduler).broadcast();
  }

  /**
   * The two-argument defaults cover the whole array, from offset 0 to its length.
   */
  private interface FrameFactory {

    default byte[] asFrame(WebSocket socket, byte[] bytes) {
      return asFrame(socket, bytes, 0, bytes.length);
    }

    default byte[] asFragment(WebSocket socket, byte[] bytes, boolean last) {
      return asFragment(socket, bytes, 0, bytes.length, last);
    }

    byte[] asFrame(WebSocket socket, byte[] bytes, int offset, int len);

    byte[] asFragment(WebSocket socket, byte[] bytes, int offset, int len, boolean last);
  }

  private class TextFrameFactory implements FrameFactory {

    private final CharsetDecoder decoder;
    /**
     * Bytes of a character cut by the end of the previous chunk. Taken over from {@code rest} only
     * once a frame is built, since a socket that fails to build one passes the same chunk to the
     * next socket; for the same reason the decoder is reset after the last chunk.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);
    private ByteBuffer rest;

    /**
     * With REPLACE, bad or unmappable bytes become replacement characters instead of making the
     * decode throw.
     */
    TextFrameFactory(Charset charset) {
      decoder = charset.newDecoder()
          .onMalformedInput(CodingErrorAction.REPLACE)
          .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    @Override
    public byte[] asFrame(WebSocket socket, byte[] bytes, int offset, int len) {
      return asFragment(socket, bytes, offset, len, true);
    }

    @Override
    public byte[] asFragment(WebSocket socket, byte[] bytes, int offset, int len, boolean last) {
      byte[] frame = socket.toTextFrame(decode(bytes, offset, len, last), last);
      pending = rest;
      return frame;
    }

    /**
     * Joins the carried bytes with the new chunk and decodes as much as forms whole characters.
     * Whatever the decoder leaves in the buffer is kept in rest.
     */
    private String decode(byte[] bytes, int offset, int len, boolean last) {
      ByteBuffer in = ByteBuffer.allocate(pending.remaining() + len);
      // The duplicate leaves pending's position untouched, so a second call with the same chunk
      // still sees the same carried bytes.
      in.put(pending.duplicate()).put(bytes, offset, len);
      in.flip();
      // For UTF-8, whose maxCharsPerByte is 1.0, a full 8192-byte chunk with no carried bytes gets
      // room for 8193 chars.
      CharBuffer out = CharBuffer.allocate((int) Math.ceil(in.remaining() * decoder.maxCharsPerByte()) + 1);
      // If last is false, a character cut at the end stays undecoded in the buffer. If last is
      // true, those trailing bytes are handled as malformed and replaced, so nothing is carried
      // over.
      decoder.decode(in, out, last);
      if (last) {
        decoder.flush(out);
        decoder.reset();
      }
      rest = in;
      out.flip();
      return out.toString();
    }
  }

  private class BinaryFrameFactory implements FrameFactory {

    @Override
    public byte[] asFrame(WebSocket socket, byte[] bytes, int offset, int len) {
      return socket.toBinaryFrame(slice(bytes, offset, len), true);
    }

    @Override
    public byte[] asFragment(WebSocket socket, byte[] bytes, int offset, int len, boolean last) {
      return socket.toBinaryFrame(slice(bytes, offset, len), last);
    }

    /**
     * Callers pass offset 0, so a length equal to the array size returns the array itself without
     * copying.
     */
    private byte[] slice(byte[] bytes, int offset, int len) {
      if (bytes.length == len) {
        return bytes;
      }

      byte[] slice = new byte[len];
      System.arraycopy(bytes, offset, slice, 0, len);

      return slice;
    }
  }

  private class BroadcastAction {

    private final Collection<WebSocket> sockets;
    private final TypedValue<InputStream> content;
    private final BiConsumer<WebSocket, Throwable> errorCallback;
    /**
     * A concurrent set, because send-completion callbacks on other threads add to it. Ids are the
     * keys, so sockets that share an id count once.
     */
    private final Set<String> failedSockets = newSetFromMap(new ConcurrentHashMap<>());
    private final FrameFactory frameFactory;
    private final int frameSize = 8192;
    private final RetryPolicyTemplate retryPolicyTemplate;
    private final Scheduler reconnectionScheduler;
    /**
     * Set once any non-final fragment has gone out. The final send then closes the fragment series
     * instead of sending a standalone frame.
     */
    private boolean streaming = false;

    public BroadcastAction(Collection<WebSocket> sockets, TypedValue<InputStream> content,
                           BiConsumer<WebSocket, Throwable> errorCallback,
                           RetryPolicyTemplate retryPolicyTemplate, Scheduler reconnectionScheduler) {
      this.sockets = sockets;
      this.content = content;
      this.errorCallback = errorCallback;
      this.retryPolicyTemplate = retryPolicyTemplate;
      this.reconnectionScheduler = reconnectionScheduler;

      // Text frames decode with the media type's charset, or with the JVM default charset if the
      // media type has none.
      frameFactory = isStringRepresentable(content.getDataType().getMediaType())
          ? new TextFrameFactory(content.getDataType().getMediaType().getCharset().orElse(Charset.defaultCharset()))
          : new BinaryFrameFactory();
    }

    /**
     * Sending lags reading by one chunk, so a chunk is sent only after the next read shows whether
     * it was the last. For 20000 bytes, the reads return 8192, 8192 and 3616. The first two chunks
     * go out as non-final fragments, and 3616 goes out as the final fragment. For 5000 bytes, the
     * loop sends nothing, and 5000 bytes go out as a single frame.
     */
    private CompletableFuture<Void> broadcast() {
      byte[] readBuffer = new byte[frameSize];
      byte[] writeBuffer = new byte[frameSize];
      int write = 0;
      CompletableFuture<Void> composedFuture = null;
      Latch latch = new Latch();

      InputStream value = content.getValue();
      try {
        int read;
        // With an empty socket collection, allSocketsFailed is true at once (0 >= 0). Nothing is
        // read, and the method returns a completed future.
        while (!allSocketsFailed() && (read = value.read(readBuffer, 0, readBuffer.length)) != -1) {
          if (write > 0) {
            streaming = true;
            // The length is copied into a final local because write is reassigned below while the
            // lambda may still need it.
            final int len = write;
            CompletableFuture<Void> future = doBroadcast(sockets, writeBuffer, (ws, data) -> frameFactory.asFragment(ws, data, 0,
                                                                                                                    len, false))
                .whenComplete((v, e) -> {
                  if (e != null) {
                    latch.release();
                  }
                });

            // Each doBroadcast starts sending at once. thenCompose only makes the combined future
            // complete after every earlier fragment's future.
            composedFuture = composedFuture == null ? future : composedFuture.thenCompose(v -> future);
          }

          // doBroadcast has already called the frame factory on this buffer before returning, so
          // the buffer can take the next chunk.
          arraycopy(readBuffer, 0, writeBuffer, 0, read);
          write = read;
        }

        if (composedFuture != null) {
          composedFuture.whenComplete((v, e) -> latch.release());
          // Blocks the caller until all fragment broadcasts complete, or until one of them
          // completes exceptionally.
          latch.await();
        }

        // write is 0 only when the stream was empty (or every socket failed before the first
        // read).
        if (write == 0 || allSocketsFailed()) {
          logBroadcastCompleted();
          return completedFuture(null);
        }

        // Trims the last chunk so the frame holds only the bytes read. For a 3616-byte tail, the
        // array is cut from 8192 to 3616.
        if (write < writeBuffer.length) {
          byte[] exactSize = writeBuffer;
          writeBuffer = new byte[write];
          arraycopy(exactSize, 0, writeBuffer, 0, write);
        }

        return doBroadcast(sockets, writeBuffer, (ws, data) -> streaming ? frameFactory.asFragment(ws, data, true)
            : frameFactory.asFrame(ws, data))
                .whenComplete((v, e) -> logBroadcastCompleted());
      } catch (Throwable t) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Could not broadcast message: " + t.getMessage() + ". Target sockets were: " + socketsToString(), t);
        }

        return WebSocketUtils.failedFuture(new MuleRuntimeException(createStaticMessage("Could not perform broadcast: "
            + t.getMessage()), t));
      }
    }

    /**
     * The future completes once every socket has been counted a single time: when it is skipped,
     * when its send completes, or when it throws.
     */
    private CompletableFuture<Void> doBroadcast(Collection<WebSocket> sockets, byte[] data,
                                                BiFunction<WebSocket, byte[], byte[]> frameFactory) {
      byte[] frame = null;
      final int totalSockets = sockets.size();

      AtomicInteger socketCount = new AtomicInteger(0);
      CompletableFuture<Void> sink = new CompletableFuture<>();

      for (WebSocket ws : sockets) {
        try {
          WebSocket socket = assureConnected(ws, retryPolicyTemplate.isEnabled());
          if (socket == null) {
            incrementAndComplete(socketCount, totalSockets, sink);
            continue;
          }

          // One frame is built with the first usable socket and reused for the rest. If building
          // throws, frame stays null and the next socket tries again.
          if (frame == null) {
            frame = frameFactory.apply(socket, data);
          }

          socket.sendFrame(frame)
              .whenComplete((v, e) -> {
                incrementAndComplete(socketCount, totalSockets, sink);
                if (e != null) {
                  handleSocketError(socket, e);
                }
              });

        } catch (Throwable t) {
          incrementAndComplete(socketCount, totalSockets, sink);
          handleSocketError(ws, t);
        }
      }

      return sink;
    }

    /**
     * Completes the sink when the count reaches the total. Extra calls beyond it only re-complete
     * an already completed future.
     */
    private void incrementAndComplete(AtomicInteger count, int top, CompletableFuture<Void> sink) {
      if (count.addAndGet(1) >= top) {
        sink.complete(null);
      }
    }

    private void handleSocketError(WebSocket socket, Throwable e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Found exception while broadcasting to WebSocket. " + e.getMessage() + ". Socket was: "
            + socket.toString(), e);
      }

      // Recording the id makes assureConnected skip this socket for all later chunks of this
      // broadcast.
      failedSockets.add(socket.getId());
      errorCallback.accept(socket, e);
    }

    /**
     * Returns null to skip a socket. Skipped sockets are counted toward completion but are added
     * to failedSockets only if they already failed.
     */
    private WebSocket assureConnected(WebSocket socket, boolean reconnect) {
      if (failedSockets.contains(socket.getId())) {
        return null;
      }

      if (socket.isConnected()) {
        return socket;
      }

      if (reconnect && !socket.isClosed()) {
        if (socket.supportsReconnection()) {
          try {
            // Blocks until the reconnection finishes. The retry passes false so the new socket is
            // checked once and never reconnected again.
            return assureConnected(socket.reconnect(retryPolicyTemplate, reconnectionScheduler).get(), false);
          } catch (ExecutionException e) {
            LOGGER
                .error(format("WebSocket '%s' found exception during reconnection. Will skip from broadcast", socket.getId()), e);
            return null;
          } catch (InterruptedException e) {
            LOGGER
                .error(format("WebSocket '%s' got interrupted during reconnection. Will skip from broadcast", socket.getId()), e);
            return null;
          }
        } else {
          LOGGER.info("WebSocket '{}' is not connected and is not reconnectable. Will skip from broadcast", socket.getId());
        }
      } else {
        LOGGER.info("WebSocket '{}' is not connected. Will skip from broadcast", socket.getId());
      }

      return null;
    }

    private boolean allSocketsFailed() {
      // Uses >= because ids are counted once each, not per socket instance.
      return failedSockets.size() >= sockets.size();
    }

    private void logBroadcastCompleted() {
      if (LOGGER.isDebugEnabled()) {
        String recipients = "Recipient list was: " + socketsToString();
        if (failedSockets.isEmpty()) {
          LOGGER.debug("Broadcast successful to all target WebSockets. " + recipients);
        } else {
          String failed = failedSockets.stream()
              .collect(Collectors.joining(", "));

          LOGGER
              .debug("Broadcast completed, but delivery to the following WebSockets failed: {}. {}", failed, recipients);
        }
      }
    }

    private String socketsToString() {
      return sockets.stream()
          .map(WebSocket::getId)
          .collect(Collectors.joining(", "));
    }

  }
}
