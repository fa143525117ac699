// Stand-in for the runtime host's object serializer service.
package org.mule.runtime.api.serialization;

public interface ObjectSerializer {

  SerializationProtocol getInternalProtocol();

  SerializationProtocol getExternalProtocol();
}
