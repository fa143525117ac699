/*
 * Supplies the current time from the Hazelcast cluster clock in epoch milliseconds rather than the
 * local system clock, in boxed, primitive and Instant forms.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.google.common.base.Preconditions;
import com.hazelcast.core.HazelcastInstance;

import java.time.Instant;

import org.mule.runtime.api.time.TimeSupplier;

public class HazelcastTimeSupplier implements TimeSupplier {

  private final HazelcastInstance hazelcastInstance;

  public HazelcastTimeSupplier(HazelcastInstance hazelcastInstance) {
    // Fails fast at construction with a NullPointerException, so every time read has an instance
    // to query.
    Preconditions.checkNotNull(hazelcastInstance, "Hazelcast instance cannot be null");
    this.hazelcastInstance = hazelcastInstance;
  }

  @Override
  public Long get() {
    return hazelcastInstance.getCluster().getClusterTime();
  }

  @Override
  public long getAsLong() {
    return hazelcastInstance.getCluster().getClusterTime();
  }

  @Override
  public Instant getAsInstant() {
    return Instant.ofEpochMilli(getAsLong());
  }
}
