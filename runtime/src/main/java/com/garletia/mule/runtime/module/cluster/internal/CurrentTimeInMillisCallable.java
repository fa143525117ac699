package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Runs on a cluster member and returns the cluster time there, so a node in client mode reads the same clock as the
 * members. Hazelcast injects the member's instance before call runs.
 */
public class CurrentTimeInMillisCallable implements Serializable, Callable<Long>, HazelcastInstanceAware {

  private static final long serialVersionUID = -50617546395309311L;
  /**
   * Transient, so the instance is never sent with the task. Each member injects its own instance
   * after deserializing the task.
   */
  private transient HazelcastInstance hazelcastInstance;

  @Override
  public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
    this.hazelcastInstance = hazelcastInstance;
  }

  @Override
  public Long call() {
    return hazelcastInstance.getCluster().getClusterTime();
  }
}
