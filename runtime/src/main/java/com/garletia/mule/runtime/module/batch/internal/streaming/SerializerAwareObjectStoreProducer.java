/*
 * Iterates over a snapshot of an object store's keys taken at construction, retrieving and
 * deserializing one stored byte array per produce call. Keys removed from the store after the
 * snapshot are skipped by moving on to the next key, and other store failures are rethrown
 * unchecked. close releases the store and the iterator, so produce returns null afterward.
 */
package com.garletia.mule.runtime.module.batch.internal.streaming;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.streaming.iterator.Producer;
import org.mule.runtime.core.internal.streaming.object.iterator.ObjectStoreProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer over the serialized elements of an {@link ObjectStore}. It takes an {@link ObjectSerializer} so it can deserialize
 * each element at the same time it retrieves it from the store, and return the Java representation.
 */
public class SerializerAwareObjectStoreProducer<T> implements Producer<T> {

  private static final Logger logger = LoggerFactory.getLogger(ObjectStoreProducer.class);

  private ObjectStore<byte[]> objectStore;
  private ObjectSerializer serializer;
  private Iterator<String> keys;
  private int size;

  public SerializerAwareObjectStoreProducer(ObjectStore<byte[]> objectStore, ObjectSerializer serializer) {
    if (objectStore == null) {
      throw new IllegalArgumentException("Cannot construct a producer with a null object store");
    }

    this.objectStore = objectStore;
    this.serializer = serializer;

    try {
      // Copies the keys into a list, so iteration order and size are fixed at this moment and
      // unaffected by later store changes; failure to list the keys aborts construction.
      List<String> allKeys = new ArrayList<>(objectStore.allKeys());
      this.keys = allKeys.iterator();
      this.size = allKeys.size();
    } catch (ObjectStoreException e) {
      throw new RuntimeException("Could not construct producer because exception was found retrieving keys", e);
    }
  }

  @Override
  public T produce() {
    // Checking objectStore first also covers the closed state, where keys is null as well.
    if (objectStore == null || !keys.hasNext()) {
      return null;
    }

    String key = keys.next();
    try {
      return (T) serializer.getInternalProtocol().deserialize(objectStore.retrieve(key));
    } catch (ObjectDoesNotExistException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(String.format("key %s no longer available in the object store. This is likely due to a concurrency issue. "
            + "Will continue with next key if available", key));
      }
      // Recurses to the next key, so a run of missing keys is skipped within one call, returning
      // null if none remain. size still counts the keys that vanished.
      return produce();
    } catch (ObjectStoreException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public int getSize() {
    return size;
  }

  @Override
  public void close() throws IOException {
    this.objectStore = null;
    this.keys = null;
  }
}
