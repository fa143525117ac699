// Stand-in for the runtime host's cluster section of the global configuration: which services the cluster swaps in.
package org.mule.runtime.globalconfig.api.cluster;

public class ClusterConfig {

  private final ClusterFeatureConfig enabled = new ClusterFeatureConfig(true);

  public ClusterFeatureConfig getLockFactoryConfig() {
    return enabled;
  }

  public ClusterFeatureConfig getObjectStoreConfig() {
    return enabled;
  }

  public ClusterFeatureConfig getTimeSupplierConfig() {
    return enabled;
  }

  public ClusterFeatureConfig getQueueManager() {
    return enabled;
  }

  public ClusterFeatureConfig getClusterService() {
    return enabled;
  }

  public static class ClusterFeatureConfig {

    private final boolean enabled;

    public ClusterFeatureConfig(boolean enabled) {
      this.enabled = enabled;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }
}
