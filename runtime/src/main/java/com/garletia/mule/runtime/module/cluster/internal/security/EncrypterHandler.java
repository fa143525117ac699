/*
 * Encrypts outbound bytes chunk by chunk, writing each chunk as a 4-byte length header followed by
 * the ciphertext, which is the framing DecrypterHandler reads back. The cipher block size is
 * looked up once from the encrypter's transformation. It is used to size chunks so that each
 * framed chunk fits the destination buffer, with chunks capped at 32 KiB.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.internal.networking.HandlerStatus;
import com.hazelcast.internal.networking.OutboundHandler;
import com.hazelcast.internal.nio.IOUtil;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.mule.encryption.Encrypter;
import org.mule.encryption.exception.MuleEncryptionException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class EncrypterHandler extends OutboundHandler<ByteBuffer, ByteBuffer> {

  public static final int MAX_WRITE_BUFFER_SIZE = 32 * 1024;
  public static final int SIZE_OF_INT = 4;
  private final Encrypter encrypter;
  private final int blockSize;

  public EncrypterHandler(Encrypter encrypter) {
    this.encrypter = encrypter;
    blockSize = getBlockSize(encrypter);
  }

  private static int getBlockSize(Encrypter encrypter) {
    try {
      return Cipher.getInstance(encrypter.getTransformation()).getBlockSize();
    } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not determine block size for transformation: "
          + encrypter.getTransformation()), e);
    }
  }

  @Override
  public void handlerAdded() {
    initDstBuffer();
  }


  @Override
  public synchronized HandlerStatus onWrite() {
    // dst is compacted into write mode before filling and flipped back in finally so the next
    // handler can read it.
    IOUtil.compactOrClear(dst);
    try {
      if (!src.hasRemaining()) {
        return HandlerStatus.CLEAN;
      }

      // Without room for at least one block plus the header, nothing is written and DIRTY asks for
      // another attempt.
      if (dst.remaining() < blockSize + SIZE_OF_INT) {
        return HandlerStatus.DIRTY;
      }

      encryptData(src, dst);

      return src.hasRemaining() ? HandlerStatus.DIRTY : HandlerStatus.CLEAN;
    } catch (MuleEncryptionException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Couldn't encrypt data"), e);
    } finally {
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

  private int getEncriptableSize(ByteBuffer src) {
    int chunkSize = Math.min(MAX_WRITE_BUFFER_SIZE, dst.remaining());
    // Example with block size 16 and 100 bytes pending: the encrypted size is 112, or 116 with the
    // header. If dst has 1000 bytes free, all 100 are taken; if only 64 are free, 47 bytes are
    // taken.
    if (EncryptionUtils.encryptedSize(src.remaining(), blockSize) + SIZE_OF_INT > chunkSize) {
      // The data does not fit: shrink it so its encrypted form plus the size header fits in the chunk.
      return EncryptionUtils.encryptedSize(chunkSize - SIZE_OF_INT - blockSize, blockSize) - 1;
    } else {
      return Math.min(MAX_WRITE_BUFFER_SIZE, src.remaining());
    }
  }
}
