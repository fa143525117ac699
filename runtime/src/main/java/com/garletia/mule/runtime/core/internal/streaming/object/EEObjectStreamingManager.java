/*
 * Supplies file-store cursor iterator provider factories for object streaming and makes them the
 * default strategy. The serializer they use is chosen once in initialise: the injected kryo
 * serializer if present, otherwise the default object serializer. initialise must therefore run
 * before either factory method, or the factories receive a null serializer.
 */
package com.garletia.mule.runtime.core.internal.streaming.object;

import com.garletia.mule.runtime.core.internal.streaming.object.factory.FileStoreCursorIteratorProviderFactory;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Optional;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.streaming.object.CursorIteratorProviderFactory;
import org.mule.runtime.core.api.streaming.object.FileStoreCursorIteratorConfig;
import org.mule.runtime.core.internal.streaming.object.DefaultObjectStreamingManager;

/**
 * Mulesoft EE {@link org.mule.runtime.api.streaming.object.ObjectStreamingManager} implementation
 * <p>
 * Allows getting the default object streaming strategy which is file-store.
 */
public class EEObjectStreamingManager extends DefaultObjectStreamingManager implements Initialisable {

  @Inject
  @Named("_muleDefaultObjectSerializer")
  private ObjectSerializer baseObjectSerializer;

  @Inject
  @Named("kryo.serializer")
  private Optional<ObjectSerializer> kryoObjectSerializer;
  
  /**
   * Set only in initialise and passed to every factory built by
   * getFileStoreCursorIteratorProviderFactory.
   */
  private ObjectSerializer objectSerializer;

  public EEObjectStreamingManager(StreamingManager streamingManager) {
    super(streamingManager);
  }

  @Override
  public void initialise() throws InitialisationException {
    objectSerializer = kryoObjectSerializer.orElse(baseObjectSerializer);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CursorIteratorProviderFactory getFileStoreCursorIteratorProviderFactory(FileStoreCursorIteratorConfig config) {
    return new FileStoreCursorIteratorProviderFactory(config, objectSerializer, streamingManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CursorIteratorProviderFactory getDefaultCursorProviderFactory() {
    // The default strategy is the file-store one, built from the default iterator config, so it
    // shares the serializer chosen in initialise.
    return getFileStoreCursorIteratorProviderFactory(FileStoreCursorIteratorConfig.getDefault());
  }
}
