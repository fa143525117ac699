/*
 * Byte helpers: copying a buffer's remaining bytes and computing padded sizes.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import java.nio.ByteBuffer;

public class EncryptionUtils {

  private EncryptionUtils() {}

  public static byte[] toByteArray(ByteBuffer buffer) {
    byte[] copy = new byte[buffer.limit() - buffer.position()];
    int i = 0;
    while (buffer.hasRemaining()) {
      copy[i] = buffer.get();
      i++;
    }
    return copy;
  }

  public static int encryptedSize(int numberOfBytes, int blockSize) {
    // Rounds up to the next multiple of blockSize and always adds at least one byte: 20 with 16
    // gives 32, and 32 gives 48.
    return numberOfBytes + blockSize - numberOfBytes % blockSize;
  }
}
