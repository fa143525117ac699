/*
 * Writes a monitored store entry as item, timestamp and key, each tagged with its class, and reads
 * them back in the same order to rebuild a StoredObject.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.mule.runtime.core.internal.util.store.MonitoredObjectStoreWrapper;

public class StoredObjectSerializer<T> extends Serializer<MonitoredObjectStoreWrapper.StoredObject<T>> {

  @Override
  public void write(Kryo kryo, Output output, MonitoredObjectStoreWrapper.StoredObject storedObject) {
    kryo.writeClassAndObject(output, storedObject.getItem());
    kryo.writeClassAndObject(output, storedObject.getTimestamp());
    kryo.writeClassAndObject(output, storedObject.getKey());
  }

  @Override
  public MonitoredObjectStoreWrapper.StoredObject<T> read(Kryo kryo, Input input,
                                                          Class<MonitoredObjectStoreWrapper.StoredObject<T>> type) {
    // Timestamp and key are cast to Long and String, so a stream holding other types fails here
    // with ClassCastException; the item cast is unchecked.
    T item = (T) kryo.readClassAndObject(input);
    Long timeStamp = (Long) kryo.readClassAndObject(input);
    String key = (String) kryo.readClassAndObject(input);
    return new MonitoredObjectStoreWrapper.StoredObject<>(item, timeStamp, key);

  }

}
