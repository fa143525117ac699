/*
 * Creates a Hazelcast-based ClusterCoreExtension with a new DefaultClassLoaderManager and
 * ServerLockFactory. Each call builds fresh instances, so callers should keep the extension they
 * receive.
 */
package com.garletia.mule.runtime.module.cluster.api;

import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import org.mule.runtime.core.internal.lock.ServerLockFactory;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;

public class ClusterUtils {

  private ClusterUtils() {}

  public static ClusterCoreExtension createClusterCoreExtension(HttpService httpService) {
    DefaultClassLoaderManager classLoaderManager = new DefaultClassLoaderManager();
    return new HazelcastClusterCoreExtension(classLoaderManager, new ServerLockFactory(), httpService);
  }

}
