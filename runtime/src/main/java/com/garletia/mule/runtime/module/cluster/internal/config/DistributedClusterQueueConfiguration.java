/*
 * Queue settings for distributed queues with a fixed backup count. The default factory uses one
 * backup.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

public class DistributedClusterQueueConfiguration implements ClusterQueueConfiguration {

  private final int numberOfBackups;

  public DistributedClusterQueueConfiguration(int numberOfBackups) {
    // The count is stored as given, with no range check.
    this.numberOfBackups = numberOfBackups;
  }

  public static DistributedClusterQueueConfiguration createDefaultConfiguration() {
    return new DistributedClusterQueueConfiguration(1);
  }

  @Override
  public boolean useDistributedQueues() {
    return true;
  }

  @Override
  public int getNumberOfBackups() {
    return numberOfBackups;
  }
}
