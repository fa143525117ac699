// Stand-in for the runtime host type org.mule.runtime.core.internal.streaming.bytes.DefaultByteStreamingManager: called members only.
package org.mule.runtime.core.internal.streaming.bytes;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.config.MuleRuntimeFeature;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
import org.mule.runtime.core.api.streaming.bytes.ByteStreamingManager;
import org.mule.runtime.core.api.streaming.bytes.CursorStreamProviderFactory;
import org.mule.runtime.core.api.streaming.bytes.FileStoreCursorStreamConfig;
public class DefaultByteStreamingManager implements ByteStreamingManager {
  private final ByteBufferManager bufferManager;
  protected final StreamingManager streamingManager;
  private final FeatureFlaggingService ffService;
  public DefaultByteStreamingManager(ByteBufferManager bufferManager, StreamingManager streamingManager,
                                     FeatureFlaggingService ffService) {
    this.bufferManager = bufferManager;
    this.streamingManager = streamingManager;
    this.ffService = ffService;
  }
  protected ByteBufferManager getBufferManager() { return bufferManager; }
  protected boolean isEagerReadFeatureEnabled() {
    return ffService != null && ffService.isEnabled(MuleRuntimeFeature.ENABLE_REPEATABLE_STREAMING_BYTES_EAGER_READ);
  }
  /** The plain host keeps the whole stream in memory. */
  @Override public CursorStreamProviderFactory getDefaultCursorProviderFactory() {
    // This reads the whole stream into memory at once, unlike the runtime's in-memory buffer,
    // which reads lazily up to a cap.
    return (ctx, in, location) -> {
      try {
        return new ByteArrayCursorStreamProvider(IOUtils.toByteArray(in));
      } catch (java.io.IOException e) {
        throw new MuleRuntimeException(e);
      }
    };
  }
  @Override public CursorStreamProviderFactory getFileStoreCursorStreamProviderFactory(FileStoreCursorStreamConfig config) {
    throw new UnsupportedOperationException("File store streaming is not available in this runtime");
  }
}
