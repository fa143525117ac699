/*
 * Shared wrapping for queue adapters: values going in are wrapped in ClusterDistributedObject with
 * the serializer's internal protocol, and values coming out are unwrapped with the same protocol.
 */
package com.garletia.mule.runtime.module.cluster.internal.serialization;

import java.util.Objects;

import org.mule.runtime.api.serialization.ObjectSerializer;

/**
 * Simple utility class that keeps shared logic between simple and transactional queue
 */
public abstract class SerializationSaavyQueueSupport {

  private final ObjectSerializer objectSerializer;

  protected SerializationSaavyQueueSupport(ObjectSerializer objectSerializer) {
    this.objectSerializer = Objects.requireNonNull(objectSerializer);
  }

  protected <T> ClusterDistributedObject serialize(T object) {
    return ClusterDistributedObject.forValue(object, objectSerializer.getInternalProtocol());
  }

  protected <T> T deserialize(Object object) {
    // Anything not wrapped, including null from an empty poll, is returned as is.
    if (object instanceof ClusterDistributedObject) {
      object = ((ClusterDistributedObject) object)
          .deserialize(objectSerializer.getInternalProtocol()).getValue();
    }
    return (T) object;
  }

}
