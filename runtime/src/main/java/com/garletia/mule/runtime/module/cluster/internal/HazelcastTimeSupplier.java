package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.core.HazelcastInstance;

import java.time.Instant;
import java.util.Objects;

import org.mule.runtime.api.time.TimeSupplier;

/**
 * Provides a time when the instances of {@link com.hazelcast.core.HazelcastInstance} are the same for all the members of the
 * cluster.
 */
public class HazelcastTimeSupplier implements TimeSupplier {

  private final HazelcastInstance hazelcastInstance;

  public HazelcastTimeSupplier(HazelcastInstance hazelcastInstance) {
    Objects.requireNonNull(hazelcastInstance, "Hazelcast instance cannot be null");
    this.hazelcastInstance = hazelcastInstance;
  }

  /**
   *
   * @return The cluster time in milliseconds
   */
  @Override
  public Long get() {
    // Cluster time is Hazelcast's clock adjusted to agree across members, in epoch milliseconds,
    // unlike the local system clock.
    return hazelcastInstance.getCluster().getClusterTime();
  }

  @Override
  public long getAsLong() {
    return hazelcastInstance.getCluster().getClusterTime();
  }

  @Override
  public Instant getAsInstant() {
    // Converts the same cluster milliseconds, so all three getters report one clock.
    return Instant.ofEpochMilli(getAsLong());
  }

}
