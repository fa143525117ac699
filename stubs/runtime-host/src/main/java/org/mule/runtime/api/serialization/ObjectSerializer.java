// Stand-in for the runtime host type org.mule.runtime.api.serialization.ObjectSerializer: called members only.
package org.mule.runtime.api.serialization;

public interface ObjectSerializer {
  SerializationProtocol getInternalProtocol();
  SerializationProtocol getExternalProtocol();
}
