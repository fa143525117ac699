// Stand-in for the runtime host's global configuration loader; here every cluster feature is on.
package org.mule.runtime.globalconfig.api;

import org.mule.runtime.globalconfig.api.cluster.ClusterConfig;

public class GlobalConfigLoader {

  private static final ClusterConfig CLUSTER_CONFIG = new ClusterConfig();

  public static ClusterConfig getClusterConfig() {
    return CLUSTER_CONFIG;
  }
}
