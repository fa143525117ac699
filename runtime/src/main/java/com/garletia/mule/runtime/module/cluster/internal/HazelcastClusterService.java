package com.garletia.mule.runtime.module.cluster.internal;

import org.mule.runtime.api.cluster.ClusterService;

/**
 * Wraps around {@link HazelcastClusterManager} to implement {@link ClusterService} operations without exposing other features
 * of the cluster manager
 */
public class HazelcastClusterService implements ClusterService {

  private final HazelcastClusterManager hazelcastManager;

  /**
   * Only isPrimaryPollingInstance is forwarded, which exposes the poller flag and nothing else.
   */
  public HazelcastClusterService(HazelcastClusterManager hazelcastManager) {
    this.hazelcastManager = hazelcastManager;
  }

  @Override
  public boolean isPrimaryPollingInstance() {
    return hazelcastManager.isPrimaryPollingInstance();
  }
}
