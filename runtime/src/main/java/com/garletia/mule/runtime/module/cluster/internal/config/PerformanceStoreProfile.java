package com.garletia.mule.runtime.module.cluster.internal.config;

import org.mule.runtime.api.component.AbstractComponent;

/**
 * Implementation of a performance store profile, reliability is not required and is preferred backups are disabled and
 * atomic queue is used instead.
 */
public class PerformanceStoreProfile extends AbstractComponent implements ClusterStoreProfile {

  /**
   * One instance is created per profile and handed out on every call.
   */
  private final ClusterQueueConfiguration localClusterQueueConfiguration = new LocalClusterQueueConfiguration();

  @Override
  public ClusterQueueConfiguration getQueueConfiguration() {
    // In performance profile, local queues should be used
    return localClusterQueueConfiguration;
  }

  @Override
  public int getObjectStoreNumberOfBackups() {
    // Zero backups, so object store entries live on a single member and trade durability for
    // speed.
    return 0;
  }
}
