package com.garletia.mule.runtime.core.internal.streaming.object.factory;

import com.garletia.mule.runtime.core.internal.streaming.object.FileStoreCursorIteratorProvider;

import java.util.Iterator;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.streaming.object.CursorIteratorProviderFactory;
import org.mule.runtime.core.api.streaming.object.FileStoreCursorIteratorConfig;

/**
 * Makes iterators repeatable with a {@link FileStoreCursorIteratorProvider}: up to the configured number of objects in
 * memory, the rest serialized to a temporary file.
 */
public class FileStoreCursorIteratorProviderFactory implements CursorIteratorProviderFactory {

  private final FileStoreCursorIteratorConfig config;
  private final ObjectSerializer objectSerializer;
  private final StreamingManager streamingManager;

  /**
   * The config sets how many objects a provider keeps in memory before it writes the rest to its
   * temporary file.
   */
  public FileStoreCursorIteratorProviderFactory(FileStoreCursorIteratorConfig config, ObjectSerializer objectSerializer,
                                                StreamingManager streamingManager) {
    this.config = config;
    this.objectSerializer = objectSerializer;
    this.streamingManager = streamingManager;
  }

  @Override
  public Object of(EventContext eventContext, Iterator iterator, ComponentLocation originatingLocation) {
    // Each call wraps the given iterator in a new provider. The event context is not passed on,
    // and every provider shares this factory's config and serializer.
    return new FileStoreCursorIteratorProvider(iterator, config, objectSerializer, originatingLocation);
  }
}
