package com.garletia.mule.runtime.cache.internal.keygenerator;

import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.api.event.CoreEvent;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

/**
 * Generates the key as the SHA-256 digest (in hex) of the message payload: the bytes of a byte array, the UTF-8 bytes of a
 * String, or the Java serialized form of any other serializable payload.
 */
public class SHA256MuleEventKeyGenerator implements MuleEventKeyGenerator {

  @Override
  public String generateKey(CoreEvent event) {
    byte[] content = toBytes(event.getMessage().getPayload().getValue());
    try {
      // A SHA-256 digest is 32 bytes, so the key is always 64 lowercase hex characters.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    } catch (NoSuchAlgorithmException e) {
      throw new MuleRuntimeException(createStaticMessage("SHA-256 is not available"), e);
    }
  }

  private byte[] toBytes(Object payload) {
    if (payload instanceof byte[]) {
      // Used as is, so the String "abc" and the byte array {0x61, 0x62, 0x63} give the same key.
      return (byte[]) payload;
    }
    if (payload instanceof String) {
      return ((String) payload).getBytes(StandardCharsets.UTF_8);
    }
    if (payload instanceof Serializable) {
      // The Java serialized form includes class metadata, so equal values of different classes
      // give different keys.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
        objectOut.writeObject(payload);
      } catch (IOException e) {
        throw new MuleRuntimeException(createStaticMessage("Cannot serialize the payload to generate a key"), e);
      }
      return out.toByteArray();
    }
    // Null payloads and objects that are not serializable end here. A null payload is named as
    // "null" in the message.
    throw new MuleRuntimeException(createStaticMessage("Cannot generate a key for a payload of type "
        + (payload == null ? "null" : payload.getClass().getName())));
  }
}
