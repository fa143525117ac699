package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.lang.reflect.Field;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.internal.message.DefaultMessageBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It handles the serialization of {@link DefaultMessageBuilder}, writing its attributes and payload.
 */
public class DefaultMessageBuilderSerializer extends Serializer<DefaultMessageBuilder> {

  public static final String PARSING_ERROR_MESSAGE = "Couldn't parse instance of DefaultMessageBuilder";
  private static final String PAYLOAD = "payload";
  private static final String ATTRIBUTES = "attributes";

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMessageBuilderSerializer.class);

  @Override
  public void write(Kryo kryo, Output output, DefaultMessageBuilder message) {
    try {
      // Fields are looked up by name. If they are renamed, write fails with IllegalStateException.
      Field attributesField = DefaultMessageBuilder.class.getDeclaredField(ATTRIBUTES);
      Field payloadField = DefaultMessageBuilder.class.getDeclaredField(PAYLOAD);
      attributesField.setAccessible(true);
      payloadField.setAccessible(true);
      // Attributes come before payload; read expects that order. writeObjectOrNull records a null
      // marker, so either value may be null.
      kryo.writeObjectOrNull(output, attributesField.get(message), TypedValue.class);
      kryo.writeObjectOrNull(output, payloadField.get(message), TypedValue.class);
    } catch (IllegalAccessException | NoSuchFieldException e) {
      throw new IllegalStateException("Error occurred: ", e);
    }
  }

  @Override
  public DefaultMessageBuilder read(Kryo kryo, Input input, Class<DefaultMessageBuilder> type) {
    // Values are read in the order they were written
    TypedValue attributes = kryo.readObjectOrNull(input, TypedValue.class);
    /**
     * Legacy serializations also carry properties and attachments, which are skipped
     */
    if (checkPropertiesAndAttachments(input)) {
      // Only runs when the peek says the legacy layout applies.
      parseAttachmentsAndProperties(kryo, input);
    }
    TypedValue payload = kryo.readObjectOrNull(input, TypedValue.class);
    // A fresh builder is returned, holding only attributes and payload.
    return (DefaultMessageBuilder) new DefaultMessageBuilder()
        .attributes(attributes)
        .payload(payload);
  }

  // Peeks the next varint: any value other than 1 marks the legacy case with properties and attachments.
  // If nothing is left in the peeked buffer, the varint is read from the input itself and its position reset to 0.
  private boolean checkPropertiesAndAttachments(Input input) {
    boolean result = false;
    try {
      Input tempInput = new Input(input.getBuffer());
      tempInput.setPosition(input.position());
      int availableSpace = tempInput.limit() - tempInput.position();
      if (availableSpace == 0) {
        result = input.readVarInt(true) != 1;
        input.setPosition(0);
      } else {
        result = tempInput.readVarInt(true) != 1;
      }
    } catch (KryoException e) {
      // A failed peek is treated as the legacy layout, so four objects are then read and
      // discarded.
      result = true;
      LOGGER.debug("Failed to read value length.");
    }
    return result;
  }

  /**
   * If we need to parse the attachments and properties, we call this method. The values read are discarded.
   */
  private void parseAttachmentsAndProperties(Kryo kryo, Input input) {
    // The legacy layout has exactly four extra objects at this point. Every one is consumed, so
    // the payload read lines up.
    for (int i = 0; i < 4; i++) {
      kryo.readClassAndObject(input);
    }
  }
}
