/*
 * Runs on a cluster member and returns copies of that JVM's lock registry entries, each tagged
 * with the member's UUID and address. The member's identity is read from the Hazelcast instance
 * injected through setHazelcastInstance, so that must happen before call.
 */
package com.garletia.mule.runtime.module.cluster.internal.lock;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Snapshots the local lock registry of the cluster member it runs on.
 * The returned list contains the {@link LockHolderInfo} entries held at this member.
 */
public class CollectLocalLocksTask implements Callable<ArrayList<LockHolderInfo>>, Serializable, HazelcastInstanceAware {

  private static final long serialVersionUID = 1L;

  /**
   * Transient, so only the task is serialized; the executing member supplies its own instance
   * through setHazelcastInstance.
   */
  private transient HazelcastInstance hazelcastInstance;

  @Override
  public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
    this.hazelcastInstance = hazelcastInstance;
  }

  @Override
  public ArrayList<LockHolderInfo> call() {
    final Member local = hazelcastInstance.getCluster().getLocalMember();
    final String nodeUuid = local.getUuid().toString();
    final String nodeAddress =
        local.getSocketAddress().getAddress().getHostAddress() + ":" + local.getSocketAddress().getPort();
    final Collection<LockHolderInfo> snapshot = LocalLockRegistry.getInstance().snapshot(nodeUuid, nodeAddress);
    // The registry returns a Collection, so it is copied into an ArrayList to match the declared
    // return type.
    return new ArrayList<>(snapshot);
  }
}
