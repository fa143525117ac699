/*
 * Wraps both protocols of a given ObjectSerializer so that a byte-array deserialization that
 * throws SerializationException is tried a second time with the BatchEventSerializer legacy flag
 * set. Serialization and stream deserialization go straight to the wrapped protocol. Only the two
 * byte-array deserialize overloads retry, through a shared helper that sets the flag, reruns the
 * same call and clears the flag afterwards.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import com.garletia.mule.runtime.module.batch.internal.kryo.BatchEventSerializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationException;
import org.mule.runtime.api.serialization.SerializationProtocol;

/**
 * A wrapper for {@link ObjectSerializer} which delegates to the original implementation, but retries any failed byte array
 * deserialization with {@link BatchEventSerializer} flagged to use the legacy serialization format.
 */
public class LegacyAwareObjectSerializerWrapper implements ObjectSerializer {

  private final SerializationProtocol internalProtocol;
  private final SerializationProtocol externalProtocol;

  public LegacyAwareObjectSerializerWrapper(ObjectSerializer serializer) {
    // Each protocol is wrapped once here, and every getter call returns that same wrapper, so
    // internal and external use both get the retry.
    this.internalProtocol = new SerializationProtocolWrapper(serializer.getInternalProtocol());
    this.externalProtocol = new SerializationProtocolWrapper(serializer.getExternalProtocol());
  }

  @Override
  public SerializationProtocol getInternalProtocol() {
    return internalProtocol;
  }

  @Override
  public SerializationProtocol getExternalProtocol() {
    return externalProtocol;
  }

  private static class SerializationProtocolWrapper implements SerializationProtocol {

    private final SerializationProtocol protocol;

    public SerializationProtocolWrapper(SerializationProtocol protocol) {
      this.protocol = protocol;
    }

    @Override
    public byte[] serialize(Object o) throws SerializationException {
      return protocol.serialize(o);
    }

    @Override
    public void serialize(Object o, OutputStream outputStream) throws SerializationException {
      protocol.serialize(o, outputStream);
    }

    @Override
    public <T> T deserialize(byte[] bytes) throws SerializationException {
      try {
        return protocol.deserialize(bytes);
      } catch (SerializationException e) {
        // The retry reruns the identical call on the same bytes; the legacy flag is the only thing
        // that differs between the two attempts.
        return executeIndicatingLegacySerialization(e, () -> protocol.deserialize(bytes));
      }
    }

    @Override
    public <T> T deserialize(byte[] bytes, ClassLoader classLoader) throws SerializationException {
      try {
        return protocol.deserialize(bytes, classLoader);
      } catch (SerializationException e) {
        return executeIndicatingLegacySerialization(e, () -> protocol.deserialize(bytes, classLoader));
      }
    }

    @Override
    public <T> T deserialize(InputStream inputStream) throws SerializationException {
      // Stream reads get no retry, because a failed first attempt may already have read part of
      // the stream.
      return protocol.deserialize(inputStream);
    }

    @Override
    public <T> T deserialize(InputStream inputStream, ClassLoader classLoader) throws SerializationException {
      return protocol.deserialize(inputStream, classLoader);
    }

    /**
     * Supplier cannot throw checked exceptions, and originalException is rethrown with no throws
     * clause, so SerializationException must be unchecked for this to compile.
     */
    private <T> T executeIndicatingLegacySerialization(SerializationException originalException, Supplier<T> supplier) {
      BatchEventSerializer.setLegacyBatchEventSerializer();
      try {
        return supplier.get();
      } catch (Throwable ex) {
        // Catching Throwable means even an Error from the retry is replaced by the first failure.
        throw originalException; //If we fail swallow the new exception and use the original one.
      } finally {
        // Clearing the flag in finally stops it from staying set after either a successful or a
        // failed retry.
        BatchEventSerializer.unsetLegacyBatchEventSerializer();
      }
    }
  }
}
