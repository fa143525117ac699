/*
 * Wraps a value stored in Hazelcast so it can travel either as a natural object paired with a Mule
 * ObjectSerializer or as raw bytes. forValue builds the outgoing form, and serialize turns it into
 * a bytes-only DistributedValue for the wire. forSerializedValue rebuilds the incoming form, and
 * deserialize with a serializer restores the natural value. The serializer field is transient and
 * the bytes constructor leaves it null, so a serializer must be supplied before natural values are
 * needed.
 */
package com.garletia.mule.cluster.hazelcast.serialization;

import java.io.Serializable;

import org.mule.api.serialization.ObjectSerializer;

public final class ClusterDistributedObject<T> implements Serializable {

  private transient ObjectSerializer objectSerializer;
  private final DistributedValue<T> distributedValue = new DistributedValue<T>();

  public static <T> ClusterDistributedObject forValue(T value, ObjectSerializer objectSerializer) {
    return new ClusterDistributedObject(value, objectSerializer);
  }

  public static <T> ClusterDistributedObject<T> forSerializedValue(byte[] bytes) {
    return new ClusterDistributedObject<>(bytes);
  }

  private ClusterDistributedObject(T value, ObjectSerializer objectSerializer) {
    this.distributedValue.setNaturalRepresentation(value);
    this.objectSerializer = objectSerializer;
  }

  private ClusterDistributedObject(byte[] bytes) {
    this.distributedValue.setSerializedRepresentation(bytes);
    this.objectSerializer = null;
  }

  // Returns a value holding only the serialized bytes; already serialized content is reused
  // when no serializer is set or no natural value is held, otherwise the natural value is serialized.
  public DistributedValue serialize() {
    DistributedValue answer = new DistributedValue();
    if (distributedValue.getSerializedRepresentation() != null
        && (objectSerializer == null || distributedValue.getNaturalRepresentation() == null)) {
      answer.setSerializedRepresentation(distributedValue.getSerializedRepresentation());
    } else {
      answer.setSerializedRepresentation(objectSerializer.serialize(distributedValue.getNaturalRepresentation()));
    }

    return answer;
  }

  /**
   * Leaves this object unchanged and returns a new wrapper; when no bytes are held, the wrapped
   * value is null.
   */
  public ClusterDistributedObject deserialize(ObjectSerializer objectSerializer) {
    byte[] serializedRepresentation = this.distributedValue.getSerializedRepresentation();
    T deserializedValue = null;
    if (serializedRepresentation != null) {
      deserializedValue = objectSerializer.deserialize(serializedRepresentation);
    }
    return forValue(deserializedValue, objectSerializer);
  }

  /**
   * Returns the natural value if one is set, otherwise the raw bytes, so a wrapper from
   * forSerializedValue yields a byte array here.
   */
  public Object getValue() {
    return this.distributedValue.getValue();
  }

  public void setObjectSerializer(ObjectSerializer objectSerializer) {
    this.objectSerializer = objectSerializer;
  }
}
