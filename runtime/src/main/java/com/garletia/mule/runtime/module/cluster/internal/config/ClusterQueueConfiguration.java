package com.garletia.mule.runtime.module.cluster.internal.config;

public interface ClusterQueueConfiguration {

  /**
   * When this is false, getNumberOfBackups may throw IllegalStateException, so check this first.
   */
  boolean useDistributedQueues();

  /**
   * Returns the configured number of backups for the queues
   *
   * @throws IllegalStateException no backup configuration is configured because
   *                               the configuration is for local queues.
   */
  int getNumberOfBackups();

}
