/*
 * Serializes a typed value as its value, its data type and a trailing byte length, first draining
 * any cursor stream provider into a byte array so that stream content can be written. read
 * tolerates streams without the length: it keeps the long only when it matches the rebuilt value's
 * byte length or marks a byte array from a stream, and otherwise rewinds.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypedValueKryoSerializer extends Serializer<TypedValue> {

  private static final Logger LOGGER = LoggerFactory.getLogger(TypedValueKryoSerializer.class);
  /**
   * Length written when the value's byte length is unknown.
   */
  private static final int UNDEFINED_LENGTH = -1;

  @Override
  public void write(Kryo kryo, Output output, TypedValue object) {
    Object value = object.getValue();
    DataType dataType = object.getDataType();

    long length = object.getByteLength().orElse((long) UNDEFINED_LENGTH);

    if (value instanceof CursorStreamProvider) {
      InputStream in = null;
      try {
        in = ((CursorStreamProvider) value).openCursor();
        value = IOUtils.toByteArray(in);
        length = ((byte[]) value).length;
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        IOUtils.closeQuietly(in);
      }
      dataType = DataType.builder(dataType).type(value.getClass()).build();
    }

    kryo.writeClassAndObject(output, value);
    kryo.writeClassAndObject(output, dataType);
    output.writeLong(length);
  }

  @Override
  public TypedValue read(Kryo kryo, Input input, Class<TypedValue> type) {
    Object value = kryo.readClassAndObject(input);
    DataType dataType = (DataType) kryo.readClassAndObject(input);
    TypedValue wrappedValue = new TypedValue(value, dataType);

    // The position before the length is saved so those eight bytes can be handed back when they
    // turn out not to be a length written by write.
    int initialPosition = input.position();
    try {
      long maybeLength = input.readLong();
      long expectedLength = wrappedValue.getByteLength().orElse((long) UNDEFINED_LENGTH);
      // Example: a 5-byte array written with length 5 matches and is consumed; a byte array
      // written with -1 is consumed as the legacy case; any other mismatch rewinds, leaving the
      // long for the next reader.
      if (maybeLength != expectedLength && !isLegacyByteArrayFromStream(value, maybeLength)) {
        input.setPosition(initialPosition);
      }
    } catch (KryoException e) {
      // A KryoException here, such as from reading past the end of the input, is treated like a
      // mismatch and the cursor is reset.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Failed to read value length. Will assume we are in legacy mode and reset the cursor");
      }
      input.setPosition(initialPosition);
    }
    return wrappedValue;
  }

  private boolean isLegacyByteArrayFromStream(Object value, long length) {
    return value instanceof byte[] && length == UNDEFINED_LENGTH;
  }
}
