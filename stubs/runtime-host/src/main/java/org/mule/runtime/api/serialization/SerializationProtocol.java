// Stand-in for the runtime host's serialization protocol.
package org.mule.runtime.api.serialization;

public interface SerializationProtocol {

  byte[] serialize(Object object) throws SerializationException;

  <T> T deserialize(byte[] bytes) throws SerializationException;
}
