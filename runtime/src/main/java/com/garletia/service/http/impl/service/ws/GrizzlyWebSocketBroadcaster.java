/*
 * Sends one input stream to a collection of WebSockets by reading it in chunks of 8 KiB and
 * sending each chunk to every socket as a text or binary frame. Each broadcast call builds a
 * BroadcastAction that holds the state for that call: the sockets, a frame factory chosen from the
 * content's media type, and the ids of sockets that have failed. The stream is read one chunk
 * ahead. Every chunk except the last goes out as a non-final fragment, and the last chunk closes
 * the message; if there is only one chunk, it goes out as a single frame. A socket that fails on
 * one chunk is skipped for the chunks that follow.
 */
package com.garletia.service.http.impl.service.ws;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.metadata.MediaTypeUtils;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.retry.policy.NoRetryPolicyTemplate;
import org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A not so efficient implementation of {@link WebSocketBroadcaster} which will simply wrap the given {@link #broadcast}
 * on a {@link CompletableFuture} and iterate through all the {@code sockets} to perform {@link WebSocket#sendFrame(byte[])} individualy.
 * <p/>
 * It supports both text and binary based broadcasting. It also supports fragmentation, meaning that if the contents
 * all the elements contained in the given InputStream exceed the {@code frameSize} Then the content will be chunked and delivered
 * accordingly.
 */
public class GrizzlyWebSocketBroadcaster implements WebSocketBroadcaster {

  private static final Logger LOGGER = LoggerFactory.getLogger(GrizzlyWebSocketBroadcaster.class);

  /**
   * {@inheritDoc}
   */
  @Override
  public CompletableFuture<Void> broadcast(Collection<WebSocket> sockets,
                                           TypedValue<InputStream> content,
                                           BiConsumer<WebSocket, Throwable> errorCallback) {
    // Passes a NoRetryPolicyTemplate and no scheduler. assureConnected tries a reconnection only
    // when the template reports itself enabled.
    return broadcast(sockets, content, errorCallback, new NoRetryPolicyTemplate(), null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CompletableFuture<Void> broadcast(Collection<WebSocket> sockets,
                                           TypedValue<InputStream> content,
                                           BiConsumer<WebSocket, Throwable> errorCallback, RetryPolicyTemplate retryPolicyTemplate,
                                           Scheduler reconnectionScheduler) {
    // A new BroadcastAction per call keeps the failed-socket set and the streaming flag separate
    // for each broadcast.
    return new BroadcastAction(sockets, content, errorCallback, retryPolicyTemplate, reconnectionScheduler).broadcast();
  }


  /**
   * Holds the state of one broadcast. Its broadcast method reads the stream on the calling thread
   * and waits on a latch for the non-final fragments. It returns a future only for the final
   * frame.
   */
  private class BroadcastAction {

    private final Collection<WebSocket> sockets;
    private final TypedValue<InputStream> content;
    private final BiConsumer<WebSocket, Throwable> errorCallback;
    /**
     * Concurrent set, because send callbacks may add ids to it while the reading loop checks its
     * size.
     */
    private final Set<String> failedSockets = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final FrameFactory frameFactory;
    /**
     * Chunk size in bytes, 8 * 1024 = 8192. It is the length of both buffers and the largest
     * payload given to one frame or fragment.
     */
    private final int frameSize = 8 * 1024;
    private final RetryPolicyTemplate retryPolicyTemplate;
    private final Scheduler reconnectionScheduler;
    /**
     * Set once a non-final fragment has been sent. The final chunk then goes out as a closing
     * fragment instead of a standalone frame.
     */
    private boolean streaming = false;


    public BroadcastAction(Collection<WebSocket> sockets,
                           TypedValue<InputStream> content,
                           BiConsumer<WebSocket, Throwable> errorCallback, RetryPolicyTemplate retryPolicyTemplate,
                           Scheduler reconnectionScheduler) {
      this.sockets = sockets;
      this.content = content;
      this.errorCallback = errorCallback;
      this.retryPolicyTemplate = retryPolicyTemplate;
      this.reconnectionScheduler = reconnectionScheduler;

      // Text frames are used when the media type is string representable, decoded with its charset
      // or, if it names none, the JVM default charset. All other content is sent as binary frames.
      frameFactory = MediaTypeUtils.isStringRepresentable(content.getDataType().getMediaType())
        ? new TextFrameFactory(content.getDataType().getMediaType().getCharset().orElse(Charset.defaultCharset()))
        : new BinaryFrameFactory();
    }

    private CompletableFuture<Void> broadcast() {
      // readBuffer takes each new read, while writeBuffer holds the previous chunk until the next
      // read shows that more data follows. With 20000 bytes and full reads, the first 8192 are
      // only staged. The second read sends them as fragment one, and the third read (3616 bytes)
      // sends the second 8192 as fragment two. At end of stream, the 3616 bytes go out as the
      // closing fragment.
      byte[] readBuffer = new byte[frameSize];
      byte[] writeBuffer = new byte[frameSize];

      int read;
      int write = 0;

      CompletableFuture<Void> composedFuture = null;
      Latch latch = new Latch();

      final InputStream value = content.getValue();
      try {

        // The failure check runs before the read, so the stream is not read further once every
        // socket has failed. With no sockets the check is already true (0 >= 0), so nothing is
        // read and a completed future is returned.
        while ((!allSocketsFailed()) && (read = value.read(readBuffer, 0, readBuffer.length)) != -1) {
          if (write > 0) {
            streaming = true;
            // Copied into an effectively final local for the lambda, since write changes on the
            // next iteration. The frame is built from writeBuffer synchronously inside
            // doBroadcast, before the arraycopy below overwrites the buffer.
            final int len = write;
            CompletableFuture<Void> future =
              doBroadcast(sockets, writeBuffer, (socket, array) -> frameFactory.asFragment(socket, array, 0, len, false))
                .whenComplete((aVoid, throwable) -> {
                  if (throwable != null) {
                    // A failed fragment broadcast releases the latch early, so the reader stops
                    // waiting for the rest of the chain.
                    latch.release();
                  }
                });

            // doBroadcast has already started sending, so thenCompose only chains completion: the
            // composed future finishes after each fragment future has.
            composedFuture = composedFuture == null ? future : composedFuture.thenCompose(aVoid -> future);
          }
          System.arraycopy(readBuffer, 0, writeBuffer, 0, read);
          write = read;
        }

        if (composedFuture != null) {
          // Waits for all non-final fragments before the closing fragment is sent, so the closing
          // fragment never overtakes them.
          composedFuture.whenComplete((aVoid, throwable) -> latch.release());
          latch.await();
        }

        // write is 0 only when the first read hit end of stream, so an empty stream sends nothing.
        if ((write == 0) || allSocketsFailed()) {
          logBroadcastCompleted();
          return CompletableFuture.completedFuture(null);
        }

        // The final calls below use the whole array length, so the tail is copied to an array of
        // exactly its size. For example, 3616 bytes are taken from the 8192-byte buffer.
        if (write < writeBuffer.length) {
          byte[] exactSize = writeBuffer;
          writeBuffer = new byte[write];
          System.arraycopy(exactSize, 0, writeBuffer, 0, write);
        }

        // Only the last chunk's future is returned, because earlier fragments were already awaited
        // above.
        return doBroadcast(sockets, writeBuffer,
                           (socket, array) -> streaming ? frameFactory.asFragment(socket, array, true)
                             : frameFactory.asFrame(socket, array))
          .whenComplete((aVoid, throwable) -> logBroadcastCompleted());

      } catch (Throwable t) {
        // A failure while reading the stream or setting up sends is logged at debug and returned
        // as a failed future instead of being thrown.
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Could not broadcast message: " + t.getMessage() + ". Target sockets were: " + socketsToString(), t);
        }
        return WebSocketUtils.failedFuture(new MuleRuntimeException(I18nMessageFactory
            .createStaticMessage("Could not perform broadcast: " + t.getMessage()), t));
      }
    }

    /**
     * Sends one payload to every socket. The returned future completes once each socket has been
     * counted exactly once: skipped, send completed, or thrown. It is only ever completed
     * normally; failures go to handleSocketError.
     */
    private CompletableFuture<Void> doBroadcast(Collection<WebSocket> sockets, byte[] data,
                                                BiFunction<WebSocket, byte[], byte[]> frameFactory) {
      byte[] frame = null;
      int totalSockets = sockets.size();

      AtomicInteger socketCount = new AtomicInteger(0);
      CompletableFuture<Void> sink = new CompletableFuture<>();

      for (WebSocket ws : sockets) {
        try {
          WebSocket socket = assureConnected(ws, retryPolicyTemplate.isEnabled());
          if (socket == null) {
            incrementAndComplete(socketCount, totalSockets, sink);
            continue;
          }

          // The frame is built once, for the first reachable socket, and the same bytes go to the
          // rest. If building throws, frame stays null and the next socket tries again with the
          // same data.
          if (frame == null) {
            frame = frameFactory.apply(socket, data);
          }

          socket.sendFrame(frame).whenComplete((aVoid, exception) -> {
            incrementAndComplete(socketCount, totalSockets, sink);
            if (exception != null) {
              handleSocketError(socket, exception);
            }
          });
        } catch (Throwable t) {
          incrementAndComplete(socketCount, totalSockets, sink);
          handleSocketError(ws, t);
        }
      }

      return sink;
    }

    private void incrementAndComplete(AtomicInteger count, int top, CompletableFuture<Void> sink) {
      // The counter is atomic because send callbacks can complete on different threads. The call
      // that brings the count to totalSockets completes the sink.
      if (count.addAndGet(1) >= top) {
        sink.complete(null);
      }
    }

    private void handleSocketError(WebSocket socket, Throwable e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Found exception while broadcasting to WebSocket. " + e.getMessage() + ". Socket was: " + socket.toString(), e);
      }
      // Recording the id makes assureConnected skip this socket for later chunks, and it counts
      // toward allSocketsFailed.
      failedSockets.add(socket.getId());
      errorCallback.accept(socket, e);
    }

    /**
     * Returns the socket to send to, or null to skip it for this chunk. Skipped sockets are not
     * added to failedSockets, so a disconnected socket is checked again on the next chunk.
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
            // Blocks until the reconnection finishes, then checks the returned socket again with
            // reconnect false. At most one reconnection is tried per check.
            return assureConnected(socket.reconnect(retryPolicyTemplate, reconnectionScheduler).get(), false);
          } catch (ExecutionException e) {
            LOGGER.error(String.format("WebSocket '%s' found exception during reconnection. Will skip from broadcast",
                                       socket.getId()), e);
            return null;
          } catch (InterruptedException e) {
            LOGGER.error(String.format("WebSocket '%s' got interrupted during reconnection. Will skip from broadcast",
                                       socket.getId()), e);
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
      // Counts distinct failed ids. Sockets that were only skipped as disconnected do not count.
      return failedSockets.size() >= sockets.size();
    }

    private void logBroadcastCompleted() {
      if (LOGGER.isDebugEnabled()) {
        final String recipients = "Recipient list was: " + socketsToString();

        if (failedSockets.isEmpty()) {
          LOGGER.debug("Broadcast successful to all target WebSockets. " + recipients);
        } else {
          final String failed = failedSockets.stream().collect(Collectors.joining(", "));
          LOGGER.debug("Broadcast completed, but delivery to the following WebSockets failed: {}. {}", failed, recipients);
        }
      }
    }

    private String socketsToString() {
      return sockets.stream().map(WebSocket::getId).collect(Collectors.joining(", "));
    }
  }

  /**
   * Builds frame bytes through the target socket. The two-argument defaults cover a whole array,
   * which is why broadcast trims the final chunk to its exact length.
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

    /**
     * One decoder serves every chunk of a broadcast and replaces malformed or unmappable input
     * instead of failing.
     */
    private final CharsetDecoder decoder;
    /**
     * Bytes of a character cut by the end of the previous chunk. Taken over from {@code rest} only
     * once a frame is built, since a socket that fails to build one passes the same chunk to the
     * next socket; for the same reason the decoder is reset after the last chunk.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);
    /**
     * Bytes left undecoded by the latest decode, such as the first byte of a two-byte UTF-8
     * character cut off at the end of a chunk.
     */
    private ByteBuffer rest;

    TextFrameFactory(Charset charset) {
      decoder = charset.newDecoder()
          .onMalformedInput(CodingErrorAction.REPLACE)
          .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    @Override
    public byte[] asFrame(WebSocket socket, byte[] bytes, int offset, int len) {
      // A single frame is also the last fragment, so a trailing partial character is decoded as
      // end of input and becomes a replacement character.
      return asFragment(socket, bytes, offset, len, true);
    }

    @Override
    public byte[] asFragment(WebSocket socket, byte[] bytes, int offset, int len, boolean last) {
      // pending advances only after toTextFrame returns. If it throws, the next socket's attempt
      // on the same chunk still sees the old pending bytes.
      byte[] frame = socket.toTextFrame(decode(bytes, offset, len, last), last);
      pending = rest;
      return frame;
    }

    private String decode(byte[] bytes, int offset, int len, boolean last) {
      // Puts the pending bytes in front of the new ones. duplicate() reads them without moving
      // pending's position, so decoding the same chunk again still sees them.
      ByteBuffer in = ByteBuffer.allocate(pending.remaining() + len);
      in.put(pending.duplicate()).put(bytes, offset, len);
      in.flip();
      // Sized from the decoder's maximum chars per byte, plus one. For UTF-8, 8193 input bytes
      // give room for 8194 chars.
      CharBuffer out = CharBuffer.allocate((int) Math.ceil(in.remaining() * decoder.maxCharsPerByte()) + 1);
      // Unless last is true, decoding stops before a trailing incomplete sequence and leaves those
      // bytes unread in `in`.
      decoder.decode(in, out, last);
      if (last) {
        decoder.flush(out);
        decoder.reset();
      }
      // After decoding, in's position is the first unconsumed byte, so its remaining bytes are
      // exactly the cut-off character.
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

    private byte[] slice(byte[] bytes, int offset, int len) {
      // Returns the array itself when len spans all of it; otherwise it copies the range. For
      // example, a 5000-byte short read staged in the 8192-byte buffer becomes a 5000-byte array.
      if (bytes.length == len) {
        return bytes;
      }

      byte[] slice = new byte[len];
      System.arraycopy(bytes, offset, slice, 0, len);
      return slice;
    }
  }
}
