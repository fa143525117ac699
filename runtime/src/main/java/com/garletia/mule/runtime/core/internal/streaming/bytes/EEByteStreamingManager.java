/*
 * Makes file-store cursor providers the byte-streaming default. Both an explicit request for a
 * file-store factory and a request for the default factory yield a
 * FileStoreCursorStreamProviderFactory. Each is built from a config, the inherited buffer manager
 * and the owning streaming manager.
 */
package com.garletia.mule.runtime.core.internal.streaming.bytes;

import com.garletia.mule.runtime.core.internal.streaming.bytes.factory.FileStoreCursorStreamProviderFactory;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
import org.mule.runtime.core.api.streaming.bytes.CursorStreamProviderFactory;
import org.mule.runtime.core.api.streaming.bytes.FileStoreCursorStreamConfig;
import org.mule.runtime.core.internal.streaming.bytes.DefaultByteStreamingManager;

/**
 * A specialized implementation of {@link DefaultByteStreamingManager}. Primary feature is the usage of a
 * {@link FileStoreCursorStreamProviderFactory}, which backs off to file to buffer data
 */
public class EEByteStreamingManager extends DefaultByteStreamingManager {

  /**
   * Creates a new instance
   */
  public EEByteStreamingManager(ByteBufferManager bufferFactory, StreamingManager streamingManager,
                                FeatureFlaggingService ffService) {
    super(bufferFactory, streamingManager, ffService);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CursorStreamProviderFactory getFileStoreCursorStreamProviderFactory(FileStoreCursorStreamConfig config) {
    // A new factory is built on every call; nothing is cached between calls.
    return new FileStoreCursorStreamProviderFactory(config, getBufferManager(), streamingManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CursorStreamProviderFactory getDefaultCursorProviderFactory() {
    // The default config takes its eager-read setting from the inherited eager-read feature flag,
    // so the default factory honours that flag.
    return getFileStoreCursorStreamProviderFactory(FileStoreCursorStreamConfig.getDefault(isEagerReadFeatureEnabled()));
  }
}
