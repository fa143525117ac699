/*
 * Adapts a Hazelcast map-entry lock to java.util.concurrent.locks.Lock, where every operation
 * locks or unlocks the single key lockId in locksMap. Each successful acquire is recorded in the
 * LocalLockRegistry under the calling thread, and a successful unlock removes that record. lock()
 * behaves in one of two ways: when the mule.cluster.lock.wait.quorum system property is true, it
 * retries every 500 ms on Hazelcast failures; otherwise it wraps them in cluster exceptions. Both
 * tryLock variants turn Hazelcast failures into a logged false.
 */
package com.garletia.mule.runtime.module.cluster.internal.lock;

import static java.lang.Boolean.getBoolean;
import static java.lang.String.format;
import static java.lang.Thread.sleep;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.slf4j.LoggerFactory.getLogger;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.map.IMap;
import com.hazelcast.splitbrainprotection.SplitBrainProtectionException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterRuntimeException;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastTimeoutUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.slf4j.Logger;

public class HazelcastLock implements Lock {

  private static final Logger LOGGER = getLogger(HazelcastLock.class);
  private static final String EXCEPTION_MESSAGE_FORMAT = "Error while trying to lock with lockId='%s'";
  private static final String WAIT_FOR_QUORUM_PROPERTY_NAME = "mule.cluster.lock.wait.quorum";

  private final IMap locksMap;
  private final String lockId;
  /**
   * Read once per lock; Boolean.getBoolean yields false when the property is absent or not "true".
   */
  private final boolean waitForQuorumOnLock;
  private final LocalLockRegistry registry;

  public HazelcastLock(IMap locksMap, String lockId, HazelcastInstance hazelcastInstance) {
    this(locksMap, lockId, hazelcastInstance, LocalLockRegistry.getInstance());
  }

  HazelcastLock(IMap locksMap, String lockId, HazelcastInstance hazelcastInstance, LocalLockRegistry registry) {
    this.locksMap = locksMap;
    this.lockId = lockId;
    this.waitForQuorumOnLock = getBoolean(WAIT_FOR_QUORUM_PROPERTY_NAME);
    this.registry = registry;
  }

  @Override
  public void lock() {
    if (this.waitForQuorumOnLock) {
      lockWaitingQuorum();
    } else {
      lockAndWrapException();
    }
    // Recorded only once the map lock is held; in the quorum-waiting path this also happens when
    // the thread was interrupted while retrying.
    registry.recordAcquisition(lockId, locksMap.getName());
  }

  @Override
  public void lockInterruptibly() throws InterruptedException {
    boolean isAcquired = false;
    // Retries every 500 ms while Hazelcast throws; an interrupt is seen only during the sleep,
    // which throws InterruptedException out of the method without recording anything.
    while (!isAcquired) {
      try {
        locksMap.lock(lockId);
        isAcquired = true;
      } catch (HazelcastException qe) {
        sleep(500L);
      }
    }
    registry.recordAcquisition(lockId, locksMap.getName());
  }

  @Override
  public boolean tryLock() {
    try {
      boolean acquired = locksMap.tryLock(lockId);
      if (acquired) {
        registry.recordAcquisition(lockId, locksMap.getName());
      }
      return acquired;
    } catch (HazelcastException e) {
      LOGGER.warn(format(EXCEPTION_MESSAGE_FORMAT, lockId), e);
      return false;
    }
  }

  @Override
  public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
    try {
      // The whole wait is converted to milliseconds for HazelcastTimeoutUtils, and the lambda runs
      // doTryLock with each millisecond timeout the helper supplies; the third argument passes the
      // boolean result through unchanged.
      boolean acquired = HazelcastTimeoutUtils.executeWithTimeoutIntervals(unit.toMillis(time),
                                                                           timeout -> doTryLock(timeout, MILLISECONDS),
                                                                           result -> result);
      if (acquired) {
        registry.recordAcquisition(lockId, locksMap.getName());
      }
      return acquired;
    } catch (HazelcastException e) {
      LOGGER.warn(format(EXCEPTION_MESSAGE_FORMAT, lockId), e);
      return false;
    } catch (MuleRuntimeException e) {
      // doTryLock wraps interrupts in MuleRuntimeException, so the cause is unwrapped here to give
      // callers the checked InterruptedException that Lock declares; other runtime exceptions
      // propagate as they are.
      if (e.getCause() instanceof InterruptedException) {
        throw (InterruptedException) e.getCause();
      } else {
        throw e;
      }
    }
  }

  private boolean doTryLock(long time, TimeUnit unit) {
    try {
      return locksMap.tryLock(lockId, time, unit);
    } catch (HazelcastException e) {
      LOGGER.debug(format(EXCEPTION_MESSAGE_FORMAT, lockId), e);
      return false;
    } catch (InterruptedException e) {
      // Restores the interrupt flag before converting to an unchecked exception, so the flag is
      // still set when tryLock rethrows the cause.
      Thread.currentThread().interrupt();
      throw new MuleRuntimeException(e);
    }
  }

  @Override
  public void unlock() {
    try {
      locksMap.unlock(lockId);
      // Reached only when the map unlock returned normally; if the instance is inactive, this
      // thread's registry entry stays in place.
      registry.recordRelease(lockId);
    } catch (HazelcastInstanceNotActiveException e) {
      LOGGER.warn("Unlocking lock with id '{}' when the hazelcast instance is inactive", lockId, e);
    }
  }

  @Override
  public Condition newCondition() {
    throw new UnsupportedOperationException("newCondition() not supported in HazelcastLock");
  }

  private void lockAndWrapException() {
    try {
      locksMap.lock(lockId);
    } catch (SplitBrainProtectionException qe) {
      throw new ClusterQuorumException(format(EXCEPTION_MESSAGE_FORMAT, lockId), qe);
    } catch (HazelcastException he) {
      throw new ClusterRuntimeException(format(EXCEPTION_MESSAGE_FORMAT, lockId), he);
    }
  }

  private void lockWaitingQuorum() {
    boolean isAcquired = false;
    // An interrupt during the backoff sleep is remembered instead of thrown, so retrying continues
    // until the lock is held and the flag is set again afterwards.
    boolean interrupted = false;
    while (!isAcquired) {
      try {
        locksMap.lock(lockId);
        isAcquired = true;
      } catch (HazelcastException qe) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
  }
}
