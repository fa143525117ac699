/*
 * Writes a partition store value as its key followed by its value, each tagged with its class, and
 * reads them back in that order into a new StoreValue.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.Serializable;

import org.mule.runtime.core.internal.util.store.PersistentObjectStorePartition;

public class StoreValueSerializer<V> extends Serializer<PersistentObjectStorePartition.StoreValue<V>> {

  @Override
  public void write(Kryo kryo, Output output, PersistentObjectStorePartition.StoreValue<V> storeValue) {
    kryo.writeClassAndObject(output, storeValue.getKey());
    kryo.writeClassAndObject(output, storeValue.getValue());
  }

  @Override
  public PersistentObjectStorePartition.StoreValue<V> read(Kryo kryo, Input input,
                                                           Class<PersistentObjectStorePartition.StoreValue<V>> type) {
    // The key must be Serializable or this cast throws ClassCastException; the value cast is
    // unchecked, so a wrong type shows up only where the value is used.
    Serializable key = (Serializable) kryo.readClassAndObject(input);
    V value = (V) kryo.readClassAndObject(input);
    return new PersistentObjectStorePartition.StoreValue<>(key, value);
  }

}
