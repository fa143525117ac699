// Stand-in for the runtime host type org.mule.runtime.api.serialization.SerializationProtocol: called members only.
package org.mule.runtime.api.serialization;

import java.io.InputStream;
import java.io.OutputStream;
public interface SerializationProtocol {
  byte[] serialize(Object object) throws SerializationException;
  void serialize(Object object, OutputStream out) throws SerializationException;
  <T> T deserialize(byte[] bytes) throws SerializationException;
  <T> T deserialize(byte[] bytes, ClassLoader classLoader) throws SerializationException;
  <T> T deserialize(InputStream inputStream) throws SerializationException;
  <T> T deserialize(InputStream inputStream, ClassLoader classLoader) throws SerializationException;
}
