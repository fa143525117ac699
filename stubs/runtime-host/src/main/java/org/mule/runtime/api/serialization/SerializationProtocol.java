// Stand-in for the runtime host type org.mule.runtime.api.serialization.SerializationProtocol: called members only.
// The stream and class loader forms default to the byte array forms.
package org.mule.runtime.api.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
public interface SerializationProtocol {
  byte[] serialize(Object object) throws SerializationException;
  default void serialize(Object object, OutputStream out) throws SerializationException {
    try {
      out.write(serialize(object));
    } catch (IOException e) {
      throw new SerializationException("Could not write the serialized object", e);
    }
  }
  <T> T deserialize(byte[] bytes) throws SerializationException;
  default <T> T deserialize(byte[] bytes, ClassLoader classLoader) throws SerializationException { return deserialize(bytes); }
  default <T> T deserialize(InputStream inputStream) throws SerializationException {
    try {
      return deserialize(inputStream.readAllBytes());
    } catch (IOException e) {
      throw new SerializationException("Could not read the serialized object", e);
    }
  }
  default <T> T deserialize(InputStream inputStream, ClassLoader classLoader) throws SerializationException {
    return deserialize(inputStream);
  }
}
