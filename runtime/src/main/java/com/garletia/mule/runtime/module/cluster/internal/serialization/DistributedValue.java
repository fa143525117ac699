package com.garletia.mule.runtime.module.cluster.internal.serialization;

import java.io.Serializable;

/**
 * General representation of a value transferred through Hazelcast, holding its natural and serialized representations.
 */
public class DistributedValue<T> implements Serializable {

  private static final long serialVersionUID = 127930096227092572L;
  /**
   * Natural representation of the wrapped value, or null if it wasn't set. Being transient, it is not sent over the wire.
   */
  private transient T naturalRepresentation = null;
  private byte[] serializedRepresentation = null;

  public Object getValue() {
    // When both representations are set, the natural one is preferred.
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
