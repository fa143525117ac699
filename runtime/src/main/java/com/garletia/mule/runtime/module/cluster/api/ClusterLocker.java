package com.garletia.mule.runtime.module.cluster.api;

import org.mule.api.annotation.NoImplement;

/**
 * Async execution task that handles cluster locks on resources
 */
@NoImplement
public interface ClusterLocker extends Runnable {

  /**
   * Takes care of notifying the primary node about a cluster lock release
   */
  void notifyIfPollingNode();
}
