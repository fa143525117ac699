/*
 * Converts a DefaultMessageBuilder to and from a Kryo stream, keeping only its attributes and
 * payload as nullable TypedValues read from its private fields through reflection. Reading follows
 * the same order. Between the two values it may skip four class-tagged entries when a check on the
 * stream says they are present. It then builds a fresh builder from the two values.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.garletia.mule.runtime.module.serialization.kryo.internal.util.InputBufferUtils;

import java.lang.reflect.Field;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.internal.message.DefaultMessageBuilder;
import org.mule.runtime.core.internal.message.InternalMessage;

public class DefaultMessageBuilderSerializer extends Serializer<DefaultMessageBuilder> {

  public static final String PARSING_ERROR_MESSAGE = "Couldn't parse instance of DefaultMessageBuilder";

  // Value field names
  private static final String PAYLOAD = "payload";
  private static final String ATTRIBUTES = "attributes";


  /**
   * Serializes the attributes and the payload of the given builder, read through reflection.
   *
   * @param kryo
   * @param output
   * @param message
   *          the builder to be serialized
   */
  @Override
  public void write(Kryo kryo, Output output, DefaultMessageBuilder message) {
    // Fields are looked up and opened on every call; a missing field or denied access becomes an
    // IllegalStateException.
    try {
      Field attributesField = DefaultMessageBuilder.class.getDeclaredField(ATTRIBUTES);
      Field payloadField = DefaultMessageBuilder.class.getDeclaredField(PAYLOAD);

      attributesField.setAccessible(true);
      payloadField.setAccessible(true);

      // Attributes go before payload, and read depends on this order.
      kryo.writeObjectOrNull(output, attributesField.get(message), TypedValue.class);
      kryo.writeObjectOrNull(output, payloadField.get(message), TypedValue.class);

    } catch (IllegalAccessException | NoSuchFieldException e) {
      throw new IllegalStateException("Error occurred: ", e);
    }

  }

  @Override
  public DefaultMessageBuilder read(Kryo kryo, Input input, Class<DefaultMessageBuilder> type) {
    TypedValue attributes = kryo.readObjectOrNull(input, TypedValue.class);

    // Any entries between attributes and payload must be consumed here, or the payload read would
    // start at the wrong position.
    if (checkPropertiesAndAttachments(input)) {
      parseAttachmentsAndProperties(kryo, input);
    }

    TypedValue payload = kryo.readObjectOrNull(input, TypedValue.class);

    // The result of attributes is cast to PayloadBuilder so that payload can be called, then cast
    // back to DefaultMessageBuilder.
    return (DefaultMessageBuilder) ((InternalMessage.PayloadBuilder) new DefaultMessageBuilder()
        .attributes(attributes))
            .payload(payload);
  }


  private boolean checkPropertiesAndAttachments(Input input) {
    // Reads a variable-length int and treats any value other than 1 as a sign that the extra
    // entries follow; the final true is handed unchanged to InputBufferUtils.safeBufferAccess.
    return InputBufferUtils.safeBufferAccess(input, (i) -> i.readVarInt(true) != 1, true);
  }


  // Skips the properties and attachments entries present in the stream
  private void parseAttachmentsAndProperties(Kryo kryo, Input input) {
    for (int i = 0; i < 4; i++) {
      kryo.readClassAndObject(input);
    }
  }


}
