package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.OperationTimeoutException;
import com.hazelcast.cp.lock.FencedLock;
import com.garletia.mule.runtime.module.cluster.api.ClusterLocker;
import com.garletia.mule.runtime.module.cluster.internal.boot.notification.PrimaryClusterNodeNotifier;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to query if this hazelcastManager is the polling hazelcastManager of the cluster. Also fires notifications
 * {@link ClusterManager#onNotification()} if hazelcastManager is able to get the lock.
 */
public class HazelcastClusterLocker extends Thread implements ClusterLocker {

  private static final Logger LOGGER = LoggerFactory.getLogger(HazelcastClusterLocker.class);

  public static final String PRIMARY_SERVER_LOCK_ID = "mule.polling.locked.object";

  private final HazelcastInstance hazelcastInstance;
  private final String lockName;
  private final PrimaryClusterNodeNotifier primaryClusterNodeNotifier;
  private final int heartbeatTimeoutSecs;
  private final Object pollingNodeLock = new Object();

  public HazelcastClusterLocker(String lockId, HazelcastInstance hazelcastInstance,
                                PrimaryClusterNodeNotifier primaryClusterNodeNotifier, int heartbeatTimeoutSecs) {
    setName("cluster.poller");
    setDaemon(true);

    lockName = lockId;
    this.hazelcastInstance = hazelcastInstance;
    // this fires notifications. Since multiple objects want to be notified with this object we use a composite.
    this.primaryClusterNodeNotifier = primaryClusterNodeNotifier;
    this.heartbeatTimeoutSecs = heartbeatTimeoutSecs;
  }

  /**
   * Called only after tryLock succeeds. It returns once this thread no longer holds the lock, and
   * run then tries to take it again.
   */
  private void waitForNotification() throws InterruptedException {
    synchronized (pollingNodeLock) {
      FencedLock lock = getLock();

      do {
        LOGGER.info("We are now the cluster polling node.");

        // Runs under pollingNodeLock, so notifyIfPollingNode blocks until the wait below releases
        // the monitor.
        primaryClusterNodeNotifier.notifyPrimaryClusterNode();

        // Sleep until woken up, then notify again for as long as this thread still holds the lock
        pollingNodeLock.wait();
      } while (lock.isLockedByCurrentThread());
      LOGGER.info("We are no longer the polling node");
    }
  }

  /**
   * Wakes the locker thread if it is waiting as the polling node. If it is not waiting, the notify
   * is lost and has no effect.
   */
  public void notifyIfPollingNode() {
    synchronized (pollingNodeLock) {
      pollingNodeLock.notifyAll();
    }
  }

  public void run() {
    // We need to use tryLock instead of lock, and based on whether lock was acquired or not we need to either become the
    // polling hazelcastManager or just sleep without being notified anything
    try {
      while (!isInterrupted()) {
        try {
          FencedLock lock = getLock();
          // Waits at most a tenth of the heartbeat timeout per attempt, so the loop rechecks
          // interruption regularly. With the default 500 seconds that is 50 seconds; any timeout
          // below 10 seconds gives 0 and the attempt does not wait.
          if (lock.tryLock(heartbeatTimeoutSecs / 10, TimeUnit.SECONDS)) {
            waitForNotification();
          }
        } catch (OperationTimeoutException ex) {
          LOGGER.warn("Timeout locking polling lock", ex);
        } catch (InterruptedException ex) {
          // Restores the interrupt flag that the catch cleared, so isInterrupted and callers still
          // see it.
          currentThread().interrupt();
          break;
        } catch (Exception ex) {
          LOGGER.warn("Exception locking polling lock, retying to get lock");
          // Hazelcast can wrap an interruption in another exception. Treating the wrapped cause as
          // an interrupt stops the loop on shutdown instead of retrying forever.
          if (ex.getCause() instanceof InterruptedException) {
            currentThread().interrupt();
            break;
          } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(ex.getMessage(), ex);
          }
        }
      }
    } finally {
      // tryLock will throw an InterruptException when hazelcastInstance dispose is called.
      // In that case unlock would not be called and it would cause an illegal monitor state
      // exception as the thread does not have the lock
      unlock();
    }
  }

  private void unlock() {
    FencedLock lock = getLock();
    try {
      // Unlocks only if this thread holds the lock, because unlocking an unheld FencedLock throws.
      if (lock != null && lock.isLockedByCurrentThread()) {
        lock.unlock();
      }
    } catch (Exception e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(e.getMessage(), e);
      }
    }
  }

  public FencedLock getLock() {
    // Looks up the CP lock by name on each call instead of caching it. The same name gives the
    // same cluster-wide lock on every node.
    return hazelcastInstance.getCPSubsystem().getLock(lockName);
  }

}
