package com.garletia.mule.runtime.module.cluster.internal.config;

import org.mule.runtime.api.component.AbstractComponent;

/**
 * Implementation of a reliable store profile, backups are enabled to ensure reliability and distributed queues are used
 * instead of atomic queue.
 */
public class ReliableStoreProfile extends AbstractComponent implements ClusterStoreProfile {

  /**
   * Built once per profile and shared by every caller of getQueueConfiguration.
   */
  private final ClusterQueueConfiguration defaultClusterQueueConfiguration = DistributedClusterQueueConfiguration.createDefaultConfiguration();

  @Override
  public ClusterQueueConfiguration getQueueConfiguration() {
    return defaultClusterQueueConfiguration;
  }

  @Override
  public int getObjectStoreNumberOfBackups() {
    // One backup copy keeps each entry on a second member.
    return 1;
  }


}
