/*
 * Hazelcast stream serializer for ClusterDistributedObject, registered through configureInto on
 * either a member Config or a ClientConfig; both sides need the same registration so the type id
 * matches. Writing sends only the bytes-only DistributedValue produced by serialize. Reading wraps
 * the received bytes without a Mule serializer, which leaves deserialization to code that holds
 * the ObjectSerializer.
 */
package com.garletia.mule.cluster.hazelcast.serialization;

import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;
import com.hazelcast.config.SerializerConfig;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.IOException;

public final class ClusterDistributedObjectSerializer implements StreamSerializer<ClusterDistributedObject<Object>> {

  /**
   * Hazelcast identifies custom serializers by this id, so it must not collide with the id of any
   * other registered serializer.
   */
  private static final int TYPE_ID = Integer.MAX_VALUE;

  public static void configureInto(Config hazelcastConfig) {
    hazelcastConfig.getSerializationConfig().getSerializerConfigs().add(new SerializerConfig()
                                                                            .setTypeClass(ClusterDistributedObject.class)
                                                                            .setImplementation(new ClusterDistributedObjectSerializer()));
  }

  public static void configureInto(ClientConfig hzClientConfig) {
    hzClientConfig.getSerializationConfig().getSerializerConfigs().add(new SerializerConfig()
                                                                           .setTypeClass(ClusterDistributedObject.class)
                                                                           .setImplementation(new ClusterDistributedObjectSerializer()));
  }

  @Override
  public void write(ObjectDataOutput out, ClusterDistributedObject object) throws IOException {
    out.writeObject(object.serialize());

  }

  @Override
  public ClusterDistributedObject<Object> read(ObjectDataInput in) throws IOException {
    // The natural field of DistributedValue is transient, so only its bytes arrive here.
    DistributedValue objectValue = in.readObject();
    return ClusterDistributedObject.forSerializedValue(objectValue.getSerializedRepresentation());
  }

  public int getTypeId() {
    return TYPE_ID;
  }

  public void destroy() {

  }

}
