package com.garletia.mule.runtime.internal.dsl;

import com.garletia.mule.runtime.core.internal.streaming.object.EEObjectStreamingManager;

import org.mule.runtime.config.api.factories.streaming.AbstractCursorProviderObjectFactory;
import org.mule.runtime.core.api.streaming.object.CursorIteratorProviderFactory;
import org.mule.runtime.core.api.streaming.object.FileStoreCursorIteratorConfig;

/**
 * Builds the {@code ee:repeatable-file-store-iterable} strategy from the EE object streaming manager.
 */
public class FileStoreCursorIteratorProviderObjectFactory extends AbstractCursorProviderObjectFactory<CursorIteratorProviderFactory> {

  /**
   * Passed to FileStoreCursorIteratorConfig unchanged; no range check happens here.
   */
  private final int maxInMemoryInstances;

  public FileStoreCursorIteratorProviderObjectFactory(int maxInMemoryInstances) {
    this.maxInMemoryInstances = maxInMemoryInstances;
  }

  @Override
  public CursorIteratorProviderFactory doGetObject() throws Exception {
    // The cast requires the EE object streaming manager; any other implementation fails here with
    // ClassCastException.
    EEObjectStreamingManager objectStreamingManager = (EEObjectStreamingManager) streamingManager.forObjects();
    return objectStreamingManager
        .getFileStoreCursorIteratorProviderFactory(new FileStoreCursorIteratorConfig(maxInMemoryInstances));
  }
}
