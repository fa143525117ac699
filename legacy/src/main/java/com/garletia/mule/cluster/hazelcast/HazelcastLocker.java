/*
 * Daemon thread that competes for a named Hazelcast lock so that one node at a time acts as
 * primary. run keeps calling tryLock with the heartbeat timeout; when it gets the lock it notifies
 * the PrimaryClusterNodeNotifier and parks on a local monitor. Each notifyIfPollingNode call wakes
 * it to recheck ownership: if it still holds the lock it notifies again and parks, otherwise it
 * goes back to competing. An interrupt releases a held lock and ends the thread.
 */
package com.garletia.mule.cluster.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.OperationTimeoutException;
import com.garletia.mule.cluster.boot.notification.PrimaryClusterNodeNotifier;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HazelcastLocker extends Thread {

    private static final Log logger = LogFactory.getLog(HazelcastLocker.class);
    public static final String PRIMARY_SERVER_LOCK_ID = "mule.polling.locked.object";
    private final HazelcastInstance hazelcastInstance;
    private final PrimaryClusterNodeNotifier primaryClusterNodeNotifier;
    private final String lockName;
    private int heartbeatTimeoutSecs;

    /**
     * A local monitor only, separate from the distributed lock; it lets notifyIfPollingNode wake
     * the parked thread.
     */
    private Object pollingNodeLock = new Object();

    public HazelcastLocker(String lockId, HazelcastInstance hazelcastInstance, PrimaryClusterNodeNotifier primaryClusterNodeNotifier,
                         int heartbeatTimeoutSecs) {
        setName("cluster.poller");
        setDaemon(true);
        this.lockName = lockId;
        this.hazelcastInstance = hazelcastInstance;
        this.primaryClusterNodeNotifier = primaryClusterNodeNotifier;
        this.heartbeatTimeoutSecs = heartbeatTimeoutSecs;
    }

    private void waitForNotification() throws InterruptedException {
        synchronized (pollingNodeLock) {
            // This local variable shadows the monitor field, which is why the wait below uses
            // this.pollingNodeLock.
            ILock pollingNodeLock = getLock();
            do {
                logger.info("We are now the cluster polling node.");
                primaryClusterNodeNotifier.notifyPrimaryClusterNode();
                // wait releases the monitor while parked; a notify sent while no thread is waiting
                // is lost.
                this.pollingNodeLock.wait();
            } while (pollingNodeLock.isLockedByCurrentThread());
            logger.info("We are no longer the polling node");
        }
    }

    public void notifyIfPollingNode() {
        synchronized (pollingNodeLock) {
            pollingNodeLock.notify();
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                ILock pollingNodeLock = getLock();
                // Blocks for up to heartbeatTimeoutSecs; with 10, a node that fails because
                // another holds the lock tries again after about 10 seconds.
                if (pollingNodeLock.tryLock(heartbeatTimeoutSecs, TimeUnit.SECONDS)) {
                    waitForNotification();
                }
            } catch (OperationTimeoutException ex) {
                logger.warn("Timeout locking polling lock", ex);
            } catch (InterruptedException e) {
                ILock pollingNodeLock = getLock();
                if (pollingNodeLock.isLockedByCurrentThread()) {
                    pollingNodeLock.unlock();
                }
                break;
            } catch (Exception ex) {
                logger.warn("Exception locking polling lock, retying to get lock");
                if (logger.isDebugEnabled()) {
                    logger.debug(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Looks up the lock proxy by name on every call instead of caching it.
     */
    public ILock getLock() {
        return hazelcastInstance.getLock(lockName);
    }
}
