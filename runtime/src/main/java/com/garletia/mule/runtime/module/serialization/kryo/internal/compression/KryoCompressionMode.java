package com.garletia.mule.runtime.module.serialization.kryo.internal.compression;

/**
 * How the Kryo serializer compresses what it writes.
 */
public enum KryoCompressionMode {

  /**
   * Bytes are written as Kryo produces them.
   */
  NONE
}
