package com.garletia.mule.runtime.module.cluster.internal.serialization;

import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.IOException;

/**
 * Defines how {@link ClusterDistributedObject} instances are serialized by Hazelcast and thus transfered over the wire between
 * cluster members.
 */
public final class ClusterDistributedObjectSerializer implements StreamSerializer<ClusterDistributedObject<Object>> {

  /**
   * The type id must be identical on every member and client, or payloads written by one side
   * cannot be read by the other.
   */
  private static final int TYPE_ID = Integer.MAX_VALUE;

  /**
   * Registers this serializer into a Hazelcast instance
   *
   * @param hazelcastConfig the configuration of the instance to be initialized
   */
  public static void configureInto(Config hazelcastConfig) {
    // The serializer has to be registered on both member and client configs; a side without it
    // falls back to Hazelcast's own handling of this Serializable type.
    hazelcastConfig.getSerializationConfig().getSerializerConfigs()
        .add(new SerializerConfig()
            .setTypeClass(ClusterDistributedObject.class)
            .setImplementation(new ClusterDistributedObjectSerializer()));
  }

  /**
   * Registers this serializer into a Hazelcast client instance
   *
   * @param hzClientConfig the configuration of the instance to be initialized
   */
  public static void configureInto(ClientConfig hzClientConfig) {
    hzClientConfig.getSerializationConfig().getSerializerConfigs()
        .add(new SerializerConfig()
            .setTypeClass(ClusterDistributedObject.class)
            .setImplementation(new ClusterDistributedObjectSerializer()));
  }

  @Override
  public void write(ObjectDataOutput out, ClusterDistributedObject object) throws IOException {
    // Only the DistributedValue bytes go on the wire; the natural value is transient and the
    // protocol is not written.
    out.writeObject(object.serialize());
  }

  @Override
  public ClusterDistributedObject<Object> read(ObjectDataInput in) throws IOException {
    DistributedValue distributedValue = in.readObject();
    // The receiver gets bytes only; deserialize(protocol) must be called to obtain the value.
    return ClusterDistributedObject.forSerializedValue(distributedValue.getSerializedRepresentation());
  }

  @Override
  public int getTypeId() {
    return TYPE_ID;
  }

  @Override
  public void destroy() {
    // Nothing to do
  }
}
