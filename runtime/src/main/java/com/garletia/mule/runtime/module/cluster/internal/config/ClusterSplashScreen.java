/*
 * Adds the cluster section to the startup splash screen. It reports cluster mode enabled when the
 * cluster properties hold any entry at all, and disabled when they are empty.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import java.util.Properties;

import org.mule.runtime.container.internal.splash.SplashScreen;

public class ClusterSplashScreen extends SplashScreen {

  private final Properties clusterProperties;

  public ClusterSplashScreen(Properties clusterProperties) {
    this.clusterProperties = clusterProperties;
    configure();
  }

  private void configure() {
    header.add("Cluster configuration");
    header.add("");
    if (clusterProperties.isEmpty()) {
      addBody("Cluster mode disabled");
    } else {
      addBody("Cluster mode enabled");
    }
  }
}
