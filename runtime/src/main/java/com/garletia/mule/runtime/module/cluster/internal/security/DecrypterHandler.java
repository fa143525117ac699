/*
 * Reassembles length-prefixed encrypted blocks from inbound bytes and writes their decrypted form
 * into the destination buffer. Each block is a 4-byte size header followed by that many ciphertext
 * bytes. A block may arrive over several reads, so the header flag, payload array and fill offset
 * are kept in fields between onRead calls. onRead alternates between flushing a completed block
 * and reading the next one, and stops when dst lacks room or the source runs short.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.internal.networking.HandlerStatus;
import com.hazelcast.internal.networking.InboundHandler;
import com.hazelcast.internal.nio.IOUtil;

import java.nio.ByteBuffer;

import org.mule.encryption.Encrypter;
import org.mule.encryption.exception.MuleEncryptionException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class DecrypterHandler extends InboundHandler<ByteBuffer, ByteBuffer> {

  private final Encrypter encrypter;

  private boolean headerRead;
  private int valueOffset;
  private int size;
  private byte[] payload;
  private boolean hasFullBlockAvailable = false;
  private static final int HEADER_SIZE = 4;

  public DecrypterHandler(Encrypter encrypter) {
    this.encrypter = encrypter;
  }

  @Override
  public void handlerAdded() {
    initSrcBuffer();
  }

  @Override
  public synchronized HandlerStatus onRead() {
    // src is flipped so it can be read, and the finally block compacts it so unread bytes stay for
    // the next call.
    src.flip();
    try {
      do {
        // A block completed in an earlier call is flushed first; DIRTY keeps it pending until dst
        // has room.
        if (!tryHandleBlock()) {
          return HandlerStatus.DIRTY;
        }
        if (!fetchNewBlock()) {
          return HandlerStatus.CLEAN;
        }
      } while (src.hasRemaining() || hasFullBlockAvailable);
      return HandlerStatus.CLEAN;
    } finally {
      IOUtil.compactOrClear(src);
    }
  }

  private boolean fetchNewBlock() {
    if (!headerRead) {
      if (src.remaining() < HEADER_SIZE) {
        return false;
      }
    }
    hasFullBlockAvailable = readNextChunk(src);
    // A zero size header is an empty block: state resets and reading stops.
    if (size == 0) {
      reset();
      return false;
    }
    return true;
  }

  private boolean tryHandleBlock() {
    if (hasFullBlockAvailable) {
      return doHandleBlock();
    }
    return true;
  }

  private boolean doHandleBlock() {
    if (dst.remaining() >= payload.length) {
      try {
        decryptBlock(dst);
      } catch (MuleEncryptionException e) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Couldn't decrypt data"), e);
      }
      reset();
      return true;
    }
    return false;
  }

  private boolean readNextChunk(ByteBuffer src) {
    if (!headerRead) {
      size = src.getInt();
      // Bounding size by dst capacity lets the room check in doHandleBlock pass once dst has been
      // drained.
      if (size < 0 || size > dst.capacity()) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Invalid encrypted block size: " + size));
      }
      payload = new byte[size];
      headerRead = true;
    }
    if (size > 0) {
      int bytesReadable = src.remaining();
      int bytesNeeded = size - valueOffset;

      int bytesRead;
      boolean done;
      // Example: with size 100, 60 bytes already held and 30 readable, all 30 are copied and the
      // offset becomes 90. False is returned until the last 10 bytes arrive.
      if (bytesReadable >= bytesNeeded) {
        bytesRead = bytesNeeded;
        done = true;
      } else {
        bytesRead = bytesReadable;
        done = false;
      }

      src.get(payload, valueOffset, bytesRead);
      valueOffset += bytesRead;

      return done;
    } else {
      return true;
    }
  }

  private void reset() {
    headerRead = false;
    size = 0;
    valueOffset = 0;
    payload = null;
    hasFullBlockAvailable = false;
  }

  private void decryptBlock(ByteBuffer dst) throws MuleEncryptionException {
    if (payload == null || payload.length <= 0) {
      return;
    }
    byte[] decrypted = encrypter.decrypt(payload);
    dst.put(decrypted);
  }
}
