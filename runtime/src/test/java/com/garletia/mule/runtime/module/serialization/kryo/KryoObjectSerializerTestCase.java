package com.garletia.mule.runtime.module.serialization.kryo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.mule.runtime.example.host.HostServices;
import com.garletia.mule.runtime.example.host.MiniHost;
import com.garletia.mule.runtime.module.serialization.kryo.internal.KryoObjectSerializer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.core.internal.streaming.bytes.ByteArrayCursorStreamProvider;
import org.mule.runtime.core.internal.util.CaseInsensitiveHashMap;

/**
 * Round trips through the internal and external protocols of the serializer the host registers as
 * kryo.serializer.
 */
class KryoObjectSerializerTestCase {

  private SerializationProtocol internal;
  private SerializationProtocol external;

  @BeforeEach
  void setUp() {
    MiniHost host = new MiniHost("kryo-test");
    HostServices.configure(host);
    KryoObjectSerializer serializer = host.lookup("kryo.serializer");
    internal = serializer.getInternalProtocol();
    external = serializer.getExternalProtocol();
  }

  /**
   * The result type is inferred from the caller's target, so a wrong type only fails there, as a
   * ClassCastException.
   */
  private <T> T roundTrip(Object value) {
    return internal.deserialize(internal.serialize(value));
  }

  @Test
  void eventRoundTripsWithContextMessageAndVariables() {
    DefaultEventContext context = new DefaultEventContext("corr-1");
    CoreEvent event = CoreEvent.builder(context)
        .message(Message.builder().value("hi").mediaType(MediaType.TEXT).attributesValue(new HashMap<>(Map.of("a", "b"))).build())
        .addVariable("Total", 42)
        .build();
    // Only this test uses the external protocol; the others go through roundTrip and the internal
    // one.
    CoreEvent read = external.deserialize(external.serialize(event));
    assertEquals(context, read.getContext());
    assertEquals("corr-1", read.getContext().getCorrelationId());
    assertEquals(event.getMessage(), read.getMessage());
    // Stored as Total and read as total, so variable lookup must ignore case after the round trip.
    assertEquals(42, read.getVariables().get("total").getValue());
    assertFalse(read.getError().isPresent());
  }

  @Test
  void typedValueOfACursorStreamProviderIsWrittenAsItsBytes() {
    TypedValue<Object> value = new TypedValue<>(new ByteArrayCursorStreamProvider("stream".getBytes(StandardCharsets.UTF_8)),
                                                DataType.builder().type(ByteArrayCursorStreamProvider.class)
                                                    .mediaType(MediaType.BINARY).build());
    // The provider itself is not kept: the value comes back as a byte array, its type becomes
    // byte[] and the media type survives.
    TypedValue<?> read = roundTrip(value);
    assertArrayEquals("stream".getBytes(StandardCharsets.UTF_8), (byte[]) read.getValue());
    assertEquals(byte[].class, read.getDataType().getType());
    assertEquals(MediaType.BINARY, read.getDataType().getMediaType());
    // 6 is the UTF-8 length of "stream".
    assertEquals(6L, read.getByteLength().getAsLong());
  }

  @Test
  void caseInsensitiveMapsKeepTheirKindAndLookUp() {
    CaseInsensitiveHashMap<String, String> map = new CaseInsensitiveHashMap<>();
    map.put("Content-Type", "text/plain");
    CaseInsensitiveHashMap<String, String> read = roundTrip(map);
    assertEquals("text/plain", read.get("CONTENT-TYPE"));
    // The copy of a mutable map must stay writable, while the copy of the immutable form must
    // still refuse puts.
    read.put("x", "y");

    CaseInsensitiveHashMap<String, String> immutableRead = roundTrip(map.toImmutableCaseInsensitiveMap());
    assertEquals("text/plain", immutableRead.get("content-type"));
    assertThrows(UnsupportedOperationException.class, () -> immutableRead.put("x", "y"));
  }

  @Test
  void locksKeepTheirFairness() {
    // The type witness is needed because the result is used directly, with no assignment to infer
    // T from.
    assertTrue(this.<ReentrantReadWriteLock>roundTrip(new ReentrantReadWriteLock(true)).isFair());
    ReentrantReadWriteLock unfair = roundTrip(new ReentrantReadWriteLock(false));
    assertFalse(unfair.isFair());
    // Succeeding shows the copy starts unlocked.
    assertTrue(unfair.writeLock().tryLock());
  }

  @Test
  void streamsInsideMessagesArriveAsRepeatableBytes() {
    Message message = Message.of(new ByteArrayCursorStreamProvider(new byte[] {1, 2, 3}));
    Message read = roundTrip(message);
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) read.getPayload().getValue());
  }
}
