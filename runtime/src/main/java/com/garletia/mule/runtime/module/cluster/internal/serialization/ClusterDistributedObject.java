package com.garletia.mule.runtime.module.cluster.internal.serialization;

import java.io.Serializable;

import org.mule.runtime.api.serialization.SerializationProtocol;

/**
 * Container of objects flowing between cluster members through Hazelcast.
 * <p>
 * This container guarantees that during the (de)serialization operations with Hazelcast objects are serialized/deserialized just
 * once and in an efficient way.
 */
public final class ClusterDistributedObject<T> implements Serializable {

  /**
   * This field is only set when the object is specified with its natural representation ({@link #forValue(Object, SerializationProtocol)}
   * factory). It must be set in this case because when {@code serialize()} is called java value must be sent over the network.
   * In the factory with natural representation {@code serializationProtocol} is set.
   */
  private transient SerializationProtocol serializationProtocol;

  /**
   * Exactly one representation is set at construction: natural via forValue, or serialized via
   * forSerializedValue and createSerializedForValue.
   */
  private final DistributedValue<T> distributedValue;

  /**
   * Fixed so that serialized instances stay compatible as long as the fields keep their shape.
   */
  private static final long serialVersionUID = -5991764233175594789L;

  /**
   * Creates an instance from its natural representation. The factory calls {@code setNaturalRepresentation}.
   *
   * @param value                 the natural representation of the object to be serialized
   * @param serializationProtocol the serializationProtocol to be used during de/serialization
   * @return the distributed object
   */
  public static <T> ClusterDistributedObject<T> forValue(T value, SerializationProtocol serializationProtocol) {
    // The instance holds no bytes yet, so serialize() uses the protocol every time it is sent.
    return new ClusterDistributedObject<>(value, serializationProtocol);
  }

  /**
   * Creates an instance from a buffer that contains the serialized form of an object. The factory calls
   * {@code setSerializedRepresentation}.
   *
   * @param bytes the serialize form of an object
   * @return the distributed object
   */
  public static <T> ClusterDistributedObject<T> forSerializedValue(byte[] bytes) {
    return new ClusterDistributedObject<>(bytes);
  }

  /**
   * Creates an instance with the serialized form given a natural representation of an object. The returned object can even be sent
   * right away into Hazelcast because it's internal structure avoids further de/serializations of the object.
   *
   * @param value                 Object in natural representation to be serialized
   * @param serializationProtocol the serialization protocol to be used
   * @param <T>                   value type
   * @return object already serialized with the provided protocol
   */
  public static <T> ClusterDistributedObject<T> createSerializedForValue(T value, SerializationProtocol serializationProtocol) {
    // Serializes at once, so a protocol failure surfaces here rather than when Hazelcast sends the
    // object. The protocol is not kept.
    return new ClusterDistributedObject<>(serializationProtocol.serialize(value));
  }

  /**
   * Builds an instance from the natural representation of an object.
   *
   * @param value the object in natural representation
   */
  private ClusterDistributedObject(T value, SerializationProtocol serializationProtocol) {
    this.distributedValue = new DistributedValue<>();
    distributedValue.setNaturalRepresentation(value);
    // The protocol is transient. A received instance has none until setSerializationProtocol is
    // called or deserialize builds a new instance.
    this.serializationProtocol = serializationProtocol;
  }

  /**
   * Builds an instance from the serialized representation of an object.
   *
   * @param bytes the serialize form of an object
   */
  private ClusterDistributedObject(byte[] bytes) {
    this.distributedValue = new DistributedValue<>();
    distributedValue.setSerializedRepresentation(bytes);
    // A null protocol marks an instance built from bytes; serialize() relies on it to pass the
    // bytes through unchanged.
    serializationProtocol = null;
  }

  /**
   * Normally called by Hazelcast when this object is about to be sent through the network. If the object is in its
   * natural representation it is serialized and serialized representation is set with the result.
   *
   * @return a value holding the serialized representation
   */
  public DistributedValue serialize() {
    DistributedValue value = new DistributedValue();
    // Bytes are reused when there is no protocol or no natural value. An instance holding a natural
    // value and a protocol is re-serialized every time it is sent.
    if (distributedValue.getSerializedRepresentation() != null
        && (serializationProtocol == null || distributedValue.getNaturalRepresentation() == null)) {
      value.setSerializedRepresentation(distributedValue.getSerializedRepresentation());
    } else {
      // Reached for every instance holding a natural value and a protocol, so the protocol must be
      // non-null for forValue instances.
      value.setSerializedRepresentation(serializationProtocol.serialize(distributedValue.getNaturalRepresentation()));
    }
    return value;
  }

  /**
   * Creates an object with natural representation, deserializing the serialized data with the given protocol when present.
   *
   * @param serializationProtocol the serializationProtocol to be used
   * @return this object with natural representation
   */
  public ClusterDistributedObject deserialize(SerializationProtocol serializationProtocol) {
    // The cast below is unchecked; a wrong type shows up only where the value is used.
    T deserializedValue;
    byte[] bytes = distributedValue.getSerializedRepresentation();
    // Received instances hold only bytes, because the natural representation is transient; a
    // locally created instance has no bytes and returns its value directly.
    if (bytes != null) {
      // Uses the protocol argument, not the field, so a received instance can be decoded even
      // though its transient protocol is null.
      deserializedValue = (T) serializationProtocol.deserialize(bytes);
    } else {
      deserializedValue = distributedValue.getNaturalRepresentation();
    }
    // A new instance is returned rather than this one, so the receiver holds a natural value
    // together with the protocol.
    return forValue(deserializedValue, serializationProtocol);
  }

  /**
   * This yields the natural value when set, and otherwise the raw bytes.
   */
  public Object getValue() {
    return distributedValue.getValue();
  }

  /**
   * Has no effect on what serialize() sends for an instance built from bytes. Such an instance has
   * no natural value, so its bytes are always reused.
   */
  public void setSerializationProtocol(SerializationProtocol serializationProtocol) {
    this.serializationProtocol = serializationProtocol;
  }

}
