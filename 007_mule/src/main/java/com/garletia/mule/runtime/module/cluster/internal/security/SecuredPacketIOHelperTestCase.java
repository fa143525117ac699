/*
 * Exercises a FIPS-mode helper built with a key. A random 50-byte packet is written into a buffer
 * and flipped. The test then checks that the written bytes differ from the plain payload and that
 * readFrom restores the original payload.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.nio.Packet;
import com.hazelcast.nio.PacketIOHelper;

import java.nio.ByteBuffer;
import java.util.Random;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.core.IsEqual;
import org.junit.Before;
import org.junit.Test;

public class SecuredPacketIOHelperTestCase {

  private static final String TEST_KEY = "someKey";
  private static final int PAYLOAD_LENGTH = 50;
  /**
   * The buffer holds five times the payload, so whatever writeTo emits for 50 bytes has room.
   */
  private static final int BUFFER_CAPACITY = 250;

  private PacketIOHelper securedPacketIOHelper;

  @Before
  public void setUp() {
    securedPacketIOHelper = new SecuredPacketIOHelperBuilder()
        .withKey(TEST_KEY)
        .withFipsEnabled(true)
        .build();
  }

  private byte[] randomBytes() {
    byte[] b = new byte[PAYLOAD_LENGTH];
    // Unseeded, so each run uses different payload bytes.
    new Random().nextBytes(b);
    return b;
  }

  @Test
  public void changesPayload() {
    byte[] sample = randomBytes();
    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_CAPACITY);

    securedPacketIOHelper.writeTo(new Packet(sample), buffer);
    // Sets the limit to the bytes written and the position to zero, so the buffer can be read
    // back.
    buffer.flip();

    // Compares everything written, headers included, with the raw sample.
    MatcherAssert.assertThat(EncryptionUtils.toByteArray(buffer), CoreMatchers.not(new IsEqual<>(sample)));
  }

  @Test
  public void canBeDecrypted() {
    byte[] sample = randomBytes();
    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_CAPACITY);

    securedPacketIOHelper.writeTo(new Packet(sample), buffer);
    buffer.flip();

    // Reads from the same flipped buffer, so a round trip only works if read and write use the
    // same key.
    Packet decrypted = securedPacketIOHelper.readFrom(buffer);

    MatcherAssert.assertThat(decrypted.toByteArray(), new IsEqual(sample));
  }

}
