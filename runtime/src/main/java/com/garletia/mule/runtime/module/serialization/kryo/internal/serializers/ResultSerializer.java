/*
 * Writes a Result as five entries (attributes, attributes media type, byte length, media type and
 * output) and reads them back in the same order into a Result made with Result.builder.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.OptionalLong;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class ResultSerializer extends Serializer<Result<?, ?>> {

  @Override
  public void write(Kryo kryo, Output output, Result<?, ?> object) {
    // Attributes and output carry their class because their types vary; the other three are
    // written with a fixed class and a null marker.
    kryo.writeClassAndObject(output, object.getAttributes().orElse(null));
    kryo.writeObjectOrNull(output, object.getAttributesMediaType().orElse(null), MediaType.class);
    kryo.writeObjectOrNull(output, object.getByteLength(), OptionalLong.class);
    kryo.writeObjectOrNull(output, object.getMediaType().orElse(null), MediaType.class);
    kryo.writeClassAndObject(output, object.getOutput());
  }

  @Override
  public Result<?, ?> read(Kryo kryo, Input input, Class<Result<?, ?>> type) {
    Result.Builder<Object, Object> builder = Result.builder()
        .attributes(kryo.readClassAndObject(input))
        .attributesMediaType(kryo.readObjectOrNull(input, MediaType.class));

    // Length is set on the builder only when the OptionalLong holds a value.
    kryo.readObjectOrNull(input, OptionalLong.class).ifPresent(builder::length);
    builder.mediaType(kryo.readObjectOrNull(input, MediaType.class));
    builder.output(kryo.readClassAndObject(input));

    return builder.build();
  }
}
