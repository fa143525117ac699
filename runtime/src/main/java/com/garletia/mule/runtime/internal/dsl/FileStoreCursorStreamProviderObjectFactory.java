package com.garletia.mule.runtime.internal.dsl;

import com.garletia.mule.runtime.core.internal.streaming.bytes.EEByteStreamingManager;

import org.mule.runtime.api.config.MuleRuntimeFeature;
import org.mule.runtime.api.util.DataSize;
import org.mule.runtime.api.util.DataUnit;
import org.mule.runtime.config.api.factories.streaming.AbstractCursorProviderObjectFactory;
import org.mule.runtime.core.api.streaming.bytes.CursorStreamProviderFactory;
import org.mule.runtime.core.api.streaming.bytes.FileStoreCursorStreamConfig;

/**
 * Object factory which creates file store {@link CursorStreamProviderFactory} instances.
 * 
 * The byte streaming manager {@link EEByteStreamingManager} allows to get a strategy that stores a stream on a file when
 * maximum memory size is reached. This factory gets that strategy from the streaming manager so that it provides
 * cursor stream providers wrapping the input streams processed by the runtime.
 */
public class FileStoreCursorStreamProviderObjectFactory extends AbstractCursorProviderObjectFactory<CursorStreamProviderFactory> {

  /**
   * Counted in dataUnit, e.g. 512 with KB means a 512 KB buffer.
   */
  private final int maxInMemorySize;
  private final DataUnit dataUnit;
  /**
   * Boxed so that null can mean "not configured" and leave the decision to the feature flag.
   */
  private final Boolean eagerRead;

  
  /**
   * Creates a new instance
   * 
   * @param maxInMemorySize the defined max in memory buffer size in units defined by {@code dataUnit}
   * @param dataUnit the {@link DataUnit} to be used to interpret {@code maxInMemorySize}
   */
  public FileStoreCursorStreamProviderObjectFactory(int maxInMemorySize, DataUnit dataUnit) {
    // Leaves eager reading to the runtime feature flag.
    this(maxInMemorySize, dataUnit, null);
  }
  
  /**
   * Creates a new instance
   * 
   * @param maxInMemorySize the defined max in memory buffer size in units defined by {@code dataUnit}
   * @param dataUnit the {@link DataUnit} to be used to interpret {@code maxInMemorySize}
   * @param eagerRead whether the streams should be read eagerly; if {@code null}, the runtime feature flag decides
   */
  public FileStoreCursorStreamProviderObjectFactory(int maxInMemorySize, DataUnit dataUnit, Boolean eagerRead) {
    this.maxInMemorySize = maxInMemorySize;
    this.dataUnit = dataUnit;
    this.eagerRead = eagerRead;
  }

  @Override
  public CursorStreamProviderFactory doGetObject() throws Exception {
    // A configured eagerRead value always wins; only a null falls back to the
    // ENABLE_REPEATABLE_STREAMING_BYTES_EAGER_READ flag.
    FileStoreCursorStreamConfig config = new FileStoreCursorStreamConfig(new DataSize(maxInMemorySize, dataUnit), eagerRead == null ? ffService.isEnabled(MuleRuntimeFeature.ENABLE_REPEATABLE_STREAMING_BYTES_EAGER_READ) : eagerRead);
    // The cast assumes the byte streaming manager is the EE one; any other implementation raises
    // ClassCastException here.
    EEByteStreamingManager byteStreamingManager = (EEByteStreamingManager) streamingManager.forBytes();
    return byteStreamingManager.getFileStoreCursorStreamProviderFactory(config);
  }

}
