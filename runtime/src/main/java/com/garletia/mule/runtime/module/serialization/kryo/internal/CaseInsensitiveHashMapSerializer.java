/*
 * Converts a case-insensitive map to and from a Kryo stream by writing its entries as one set and,
 * on read, putting each entry into a new map.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.mule.runtime.core.internal.util.CaseInsensitiveHashMap;

/**
 * {@link CaseInsensitiveHashMap} serializer implementation.
 * Used to serialize the {@link CaseInsensitiveHashMap} class and all its subclasses.
 */
class CaseInsensitiveHashMapSerializer extends Serializer<CaseInsensitiveHashMap> {

  @Override
  public void write(Kryo kryo, Output output, CaseInsensitiveHashMap object) {
    // The entries are copied into a plain HashSet, so the stream holds that collection type rather
    // than the map's own class.
    kryo.writeObject(output, new HashSet(object.entrySet()));
  }

  @Override
  public CaseInsensitiveHashMap read(Kryo kryo, Input input, Class<CaseInsensitiveHashMap> type) {
    CaseInsensitiveHashMap mapWrapper = new CaseInsensitiveHashMap();
    // This read must name the same HashSet class that write used.
    Collection<Map.Entry> entries = kryo.readObject(input, HashSet.class);

    for (Map.Entry entry : entries) {
      mapWrapper.put(entry.getKey(), entry.getValue());
    }

    return mapWrapper;
  }
}
