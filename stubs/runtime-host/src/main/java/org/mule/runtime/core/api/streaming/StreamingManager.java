// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.StreamingManager: called members only.
package org.mule.runtime.core.api.streaming;

import org.mule.runtime.core.api.streaming.bytes.ByteStreamingManager;
import org.mule.runtime.core.api.streaming.object.ObjectStreamingManager;
public interface StreamingManager {
  ByteStreamingManager forBytes();
  ObjectStreamingManager forObjects();
}
