// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.bytes.ByteStreamingManager: called members only.
package org.mule.runtime.core.api.streaming.bytes;

public interface ByteStreamingManager {
  CursorStreamProviderFactory getDefaultCursorProviderFactory();
  CursorStreamProviderFactory getFileStoreCursorStreamProviderFactory(FileStoreCursorStreamConfig config);
}
