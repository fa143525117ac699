// Stand-in for the runtime host's view of the cluster the app runs in.
package org.mule.runtime.core.internal.config;

public interface ClusterConfiguration {

  String getClusterId();

  int getClusterNodeId();
}
