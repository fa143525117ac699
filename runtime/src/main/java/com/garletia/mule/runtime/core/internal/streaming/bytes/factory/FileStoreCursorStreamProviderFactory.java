package com.garletia.mule.runtime.core.internal.streaming.bytes.factory;

import com.garletia.mule.runtime.core.internal.streaming.bytes.FileStoreCursorStreamProvider;

import java.io.InputStream;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
import org.mule.runtime.core.api.streaming.bytes.CursorStreamProviderFactory;
import org.mule.runtime.core.api.streaming.bytes.FileStoreCursorStreamConfig;

/**
 * Makes streams repeatable with a {@link FileStoreCursorStreamProvider}: up to the configured size in memory, the rest in a
 * temporary file.
 */
public class FileStoreCursorStreamProviderFactory implements CursorStreamProviderFactory {

  private final FileStoreCursorStreamConfig config;
  private final ByteBufferManager bufferManager;
  private final StreamingManager streamingManager;

  public FileStoreCursorStreamProviderFactory(FileStoreCursorStreamConfig config, ByteBufferManager bufferManager,
                                              StreamingManager streamingManager) {
    this.config = config;
    this.bufferManager = bufferManager;
    this.streamingManager = streamingManager;
  }

  @Override
  public Object of(EventContext eventContext, InputStream inputStream, ComponentLocation originatingLocation) {
    // Each stream gets its own provider and buffer; the event context is not used.
    return new FileStoreCursorStreamProvider(inputStream, config, bufferManager, originatingLocation, false);
  }
}
