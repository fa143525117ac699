package com.garletia.mule.runtime.module.cluster.internal.security;

import static com.hazelcast.internal.networking.HandlerStatus.CLEAN;
import static com.hazelcast.internal.networking.HandlerStatus.DIRTY;
import static com.hazelcast.internal.nio.IOUtil.compactOrClear;
import static com.garletia.mule.runtime.module.cluster.internal.security.EncryptionUtils.withPadding;
import static java.lang.Math.min;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.hazelcast.internal.networking.HandlerStatus;
import com.hazelcast.internal.networking.OutboundHandler;

import java.nio.ByteBuffer;

import org.mule.encryption.Encrypter;
import org.mule.encryption.exception.MuleEncryptionException;
import org.mule.runtime.api.exception.MuleRuntimeException;

/**
 * Encrypts outbound bytes into length-prefixed frames: a 4-byte int holding the encrypted length,
 * then the encrypted bytes. Each frame carries at most MAX_WRITE_BUFFER_SIZE plain bytes.
 */
public class EncrypterHandler extends OutboundHandler<ByteBuffer, ByteBuffer> {

  public static final int MAX_WRITE_BUFFER_SIZE = 32 * 1024; // 32KB
  public static final int SIZE_OF_INT = 4;
  public static final int MAX_PADDING = 8;
  private final Encrypter encrypter;

  public EncrypterHandler(Encrypter encrypter) {
    this.encrypter = encrypter;
  }

  @Override
  public void handlerAdded() {
    initDstBuffer();
  }

  @Override
  public synchronized HandlerStatus onWrite() {
    // dst was left flipped for reading by the previous call, so it is compacted back into write
    // mode before more frames are appended.
    compactOrClear(dst);
    try {
      if (!src.hasRemaining()) {
        return CLEAN;
      }
      // Needs room for at least the length prefix plus worst-case padding. Otherwise DIRTY asks to
      // be called again once dst drains.
      if (dst.remaining() < SIZE_OF_INT + MAX_PADDING) {
        return DIRTY;
      }
      encryptData(src, dst);
      // A partially consumed src reports DIRTY so the pipeline calls again for the rest.
      return src.hasRemaining() ? DIRTY : CLEAN;
    } catch (MuleEncryptionException e) {
      throw new MuleRuntimeException(createStaticMessage("Couldn't encrypt data"), e);
    } finally {
      // Runs on every exit path, including CLEAN and exceptions, so dst is always handed back
      // ready for reading.
      dst.flip();
    }
  }

  private void encryptData(ByteBuffer src, ByteBuffer dst) throws MuleEncryptionException {
    byte[] data = new byte[getEncriptableSize(src)];
    src.get(data);
    byte[] encrypted = encrypter.encrypt(data);
    dst.putInt(encrypted.length);
    dst.put(encrypted);
  }

  /**
   * When the whole padded payload plus prefix does not fit, the chunk is shrunk to leave room for
   * the prefix and maximum padding, so the encrypted frame still fits in dst.
   */
  private int getEncriptableSize(ByteBuffer src) {
    //given the max write buffer size, we find the chunk size possible to be sent (the bytes currently available in the buffer)
    int chunkSize = min(MAX_WRITE_BUFFER_SIZE, dst.remaining());
    //we check if the current data to encrypt can be placed in the next encryption or if we have to leave it for another call
    if (withPadding(src.remaining()) + SIZE_OF_INT > chunkSize) {
      //we need to discount the bytes used for the payload length and the padding used for the encoding
      return withPadding(chunkSize - SIZE_OF_INT - MAX_PADDING) - 1;
    } else {
      //Or if the data to encrypt is less than max buffer available, then we do it all
      return min(MAX_WRITE_BUFFER_SIZE, src.remaining());
    }
  }
}
