/*
 * Holds a value as a natural object, as serialized bytes, or both; the natural field is transient,
 * so Java serialization carries only the bytes.
 */
package com.garletia.mule.cluster.hazelcast.serialization;

import java.io.Serializable;

public class DistributedValue<T> implements Serializable {

  private transient T naturalRepresentation = null;
  private byte[] serializedRepresentation = null;

  /**
   * Prefers the natural object and falls back to the bytes; returns null when neither is set.
   */
  public Object getValue() {
    return naturalRepresentation != null ? naturalRepresentation : serializedRepresentation;
  }

  public T getNaturalRepresentation() {
    return naturalRepresentation;
  }

  public void setNaturalRepresentation(T naturalRepresentation) {
    this.naturalRepresentation = naturalRepresentation;
  }

  public byte[] getSerializedRepresentation() {
    return serializedRepresentation;
  }

  public void setSerializedRepresentation(byte[] serializedRepresentation) {
    this.serializedRepresentation = serializedRepresentation;
  }
}
