// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.object.ObjectStreamingManager: called members only.
package org.mule.runtime.core.api.streaming.object;

public interface ObjectStreamingManager {
  CursorIteratorProviderFactory getDefaultCursorProviderFactory();
  CursorIteratorProviderFactory getFileStoreCursorIteratorProviderFactory(FileStoreCursorIteratorConfig config);
}
