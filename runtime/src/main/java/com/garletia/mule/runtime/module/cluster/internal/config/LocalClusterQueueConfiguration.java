/*
 * Queue settings for local queues. Asking for a backup count throws IllegalStateException, so
 * callers check useDistributedQueues first.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

public class LocalClusterQueueConfiguration implements ClusterQueueConfiguration {

  @Override
  public boolean useDistributedQueues() {
    return false;
  }

  @Override
  public int getNumberOfBackups() {
    throw new IllegalStateException("no backup configuration is allows for local queues");
  }
}
