/*
 * Builds encrypting and decrypting channel handlers backed by heap buffers for handler tests.
 * Every handler gets an encrypter from getEncrypter, which uses one fixed key and
 * Blowfish/CBC/PKCS5Padding, so bytes one handler encrypts can be decrypted by another.
 * getDecrypterHandler fills its src with ciphertext made by a separate EncrypterHandler, while
 * getEncrypterHandler fills its src with random plaintext.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.internal.networking.ChannelHandler;

import java.nio.ByteBuffer;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.mule.encryption.Encrypter;
import org.mule.encryption.jce.JCEEncrypter;
import org.mule.encryption.key.SymmetricKeyFactory;

public class TestUtils {
  private static final String TEST_KEY = "someKey";

  static EncrypterHandler getEncrypterHandler(int payloadLength, int bufferCapacity) {
    final EncrypterHandler encrypterHandler = new EncrypterHandler(TestUtils.getEncrypter());
    setBuffers(encrypterHandler, bufferCapacity);
    // Flipped to empty read mode as outbound handlers expect; the decrypter's dst stays in write
    // mode.
    encrypterHandler.dst().flip();
    // Random bytes are written and src is flipped, so the handler can read exactly payloadLength
    // bytes.
    addRandomData(payloadLength, encrypterHandler.src());
    return encrypterHandler;
  }

  static DecrypterHandler getDecrypterHandler(int payloadLength, int bufferCapacity) {
    final DecrypterHandler decrypterHandler = new DecrypterHandler(TestUtils.getEncrypter());
    setBuffers(decrypterHandler, bufferCapacity);
    addEncriptedData(payloadLength, decrypterHandler.src());
    return decrypterHandler;
  }

  static void addEncriptedData(int payloadLength, ByteBuffer buffer) {
    // Sized to the target buffer's capacity so the produced ciphertext is meant to fit into it.
    EncrypterHandler encrypterHandler = getEncrypterHandler(payloadLength, buffer.capacity());
    addRandomData(payloadLength, encrypterHandler.src());
    encrypterHandler.onWrite();
    // Copies all remaining ciphertext from dst and leaves the target buffer in write mode with its
    // position after the data.
    buffer.put(encrypterHandler.dst());
  }

  private static void setBuffers(ChannelHandler<? extends ChannelHandler, ByteBuffer, ByteBuffer> handler,
                                 int bufferCapacity) {
    handler.src(ByteBuffer.allocate(bufferCapacity));
    handler.dst(ByteBuffer.allocate(bufferCapacity));
  }

  static Encrypter getEncrypter() {
    final SymmetricKeyFactory keyFactory = () -> new SecretKeySpec(TEST_KEY.getBytes(), "Blowfish");
    return new JCEEncrypter("Blowfish/CBC/PKCS5Padding", keyFactory);
  }

  static byte[] randomBytes(int payloadLength) {
    byte[] b = new byte[payloadLength];
    new Random().nextBytes(b);
    return b;
  }

  /**
   * Flips after writing, so the buffer is left readable from position 0 up to payloadLength.
   */
  private static void addRandomData(int payloadLength, ByteBuffer buffer) {
    buffer.put(randomBytes(payloadLength));
    buffer.flip();
  }
}
