package com.garletia.mule.runtime.module.serialization.kryo.internal;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

import org.mule.runtime.core.internal.util.CaseInsensitiveHashMap;

/**
 * {@link CaseInsensitiveHashMap} serializer implementation that creates an immutable instance when
 * rebuilding the {@link CaseInsensitiveHashMap}.
 * Used to serialize the immutable concrete implementation returned by
 * {@link CaseInsensitiveHashMap#toImmutableCaseInsensitiveMap()}.
 */
class ImmutableCaseInsensitiveHashMapSerializer extends CaseInsensitiveHashMapSerializer {

  @Override
  public CaseInsensitiveHashMap read(Kryo kryo, Input input, Class<CaseInsensitiveHashMap> type) {
    // The map is rebuilt as mutable first so entries can be added, then converted to the immutable
    // form the caller expects.
    return super.read(kryo, input, type).toImmutableCaseInsensitiveMap();
  }

  public static void registerSerializers(final Kryo kryo) {
    // The class is obtained from a live instance because the immutable implementation is not
    // otherwise named here. The fixed registration id must match on writer and reader, or stored
    // data will not resolve to this serializer.
    kryo.register(new CaseInsensitiveHashMap().toImmutableCaseInsensitiveMap().getClass(), new ImmutableCaseInsensitiveHashMapSerializer(), 1826700752);
  }

}
