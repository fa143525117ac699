package com.garletia.mule.runtime.module.cluster.internal.config;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.core.api.config.ConfigurationExtension;

/**
 * Pojo object for {@code cluster-config} configuration element of cluster module used internally for configuring the stores for
 * the cluster.
 */
public class ClusterConfigExtension extends AbstractComponent implements ConfigurationExtension {

  /**
   * This stays null unless a store profile child element was configured, so callers must handle a
   * missing profile.
   */
  private ClusterStoreProfile clusterStoreProfile;

  public ClusterStoreProfile getClusterStoreProfile() {
    return clusterStoreProfile;
  }

  public void setClusterStoreProfile(ClusterStoreProfile clusterStoreProfile) {
    this.clusterStoreProfile = clusterStoreProfile;
  }
}
