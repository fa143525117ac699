// Stand-in for the runtime host type org.mule.runtime.core.internal.streaming.object.DefaultObjectStreamingManager: called members only.
package org.mule.runtime.core.internal.streaming.object;

import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.streaming.object.CursorIteratorProviderFactory;
import org.mule.runtime.core.api.streaming.object.FileStoreCursorIteratorConfig;
import org.mule.runtime.core.api.streaming.object.ObjectStreamingManager;
public class DefaultObjectStreamingManager implements ObjectStreamingManager {
  protected final StreamingManager streamingManager;
  public DefaultObjectStreamingManager(StreamingManager streamingManager) { this.streamingManager = streamingManager; }
  @Override public CursorIteratorProviderFactory getDefaultCursorProviderFactory() {
    // Returns the iterator unwrapped. The runtime returns a repeatable cursor provider.
    return (ctx, iterator, location) -> iterator;
  }
  @Override public CursorIteratorProviderFactory getFileStoreCursorIteratorProviderFactory(FileStoreCursorIteratorConfig config) {
    throw new UnsupportedOperationException("File store streaming is not available in this runtime");
  }
}
