/*
 * Base for queue adapters: serialize wraps outgoing items with the shared ObjectSerializer, and
 * deserialize unwraps ClusterDistributedObject items into their natural values.
 */
package com.garletia.mule.cluster.hazelcast.serialization;

import org.mule.api.serialization.ObjectSerializer;

public abstract class SerializationSaavyQueueSupport {

  private final ObjectSerializer objectSerializer;

  protected SerializationSaavyQueueSupport(ObjectSerializer objectSerializer) {
    this.objectSerializer = objectSerializer;
  }

  protected <T> ClusterDistributedObject serialize(T t) {
    return ClusterDistributedObject.forValue(t, this.objectSerializer);
  }

  /**
   * Anything else, including null from an empty queue, is returned as is through an unchecked
   * cast.
   */
  protected <T> T deserialize(Object obj) {
    if (obj instanceof ClusterDistributedObject) {
      obj = ((ClusterDistributedObject) obj).deserialize(objectSerializer).getValue();
    }

    return (T) obj;
  }
}
