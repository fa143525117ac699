/*
 * Runs a task only after the cluster can be used, retrying at a fixed delay until it succeeds.
 * Each attempt first takes and releases a named cluster lock, and only then runs the task. If lock
 * creation or acquisition fails, the attempt fails and `FixedRetrier` reschedules it. `dispose`
 * stops any pending retries.
 */
package com.garletia.mule.runtime.gw.deployment.quorum;

import com.garletia.mule.runtime.gw.api.config.QuorumConfiguration;
import com.garletia.mule.runtime.gw.retry.FixedRetrier;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.lock.LockFactory;

public class ClusterReadyRetrier {

  private static final String CLUSTER_READY_DEFER_NAME = "agw-cluster-ready-defer";
  private static final String CLUSTER_LOCK_CHECK_NAME = "cluster-ready-check";
  private final FixedRetrier clusterReadyRetrier;
  private final LockFactory lockFactory;

  public ClusterReadyRetrier(QuorumConfiguration quorumConfiguration, LockFactory lockFactory) {
    this.lockFactory = lockFactory;
    // The retry delay comes from the quorum configuration, in seconds.
    this.clusterReadyRetrier = new FixedRetrier(quorumConfiguration.delaySeconds(), TimeUnit.SECONDS);
  }

  public void deferTillClusterReady(Runnable runnable) {
    // The readiness check and the task run as one attempt, so the task never runs before the lock
    // round trip has completed.
    clusterReadyRetrier.tryOrReschedule(CLUSTER_READY_DEFER_NAME, () -> {
      checkClusterReady();
      runnable.run();
    });
  }

  public void dispose() {
    clusterReadyRetrier.dispose();
  }

  private void checkClusterReady() {
    // With no lock factory there is no cluster to wait for, so the check passes at once.
    if (lockFactory == null) {
      return;
    }

    // The lock is only acquired and then released; it protects nothing and serves as a probe that
    // the cluster's locking is working.
    Lock lock = lockFactory.createLock(CLUSTER_LOCK_CHECK_NAME);
    try {
      lock.lock();
    } finally {
      lock.unlock();
    }
  }
}
