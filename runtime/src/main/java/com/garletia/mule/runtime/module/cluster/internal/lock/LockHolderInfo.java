package com.garletia.mule.runtime.module.cluster.internal.lock;

import java.io.Serializable;

/**
 * Diagnostic snapshot of a lock held by a single thread on a single cluster member.
 *
 * Instances of this class are produced by {@link LocalLockRegistry#snapshot(String, String)} and returned by
 * {@link CollectLocalLocksTask}. Implements {@link Serializable} so Hazelcast can serialize it across the cluster boundary.
 */
public class LockHolderInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * All fields are final and set only in the constructor, so an instance does not change after it
   * is built.
   */
  private final String lockId;
  private final String mapName;
  private final String nodeUuid;
  private final String nodeAddress;
  private final String threadName;
  private final long threadId;
  /**
   * Wall-clock milliseconds since the epoch read on the holding member, so values from different
   * nodes depend on their clocks.
   */
  private final long acquiredAtEpochMillis;
  /**
   * Holds the first stack frame outside the lock plumbing, or "unknown" when no stack was
   * captured.
   */
  private final String callerClass;
  /**
   * Empty when the stack depth is zero; otherwise holds at most that many frames, nearest caller
   * first.
   */
  private final String[] acquireStack;

  public LockHolderInfo(String lockId, String mapName, String nodeUuid, String nodeAddress,
                        String threadName, long threadId, long acquiredAtEpochMillis,
                        String callerClass, String[] acquireStack) {
    this.lockId = lockId;
    this.mapName = mapName;
    this.nodeUuid = nodeUuid;
    this.nodeAddress = nodeAddress;
    this.threadName = threadName;
    this.threadId = threadId;
    this.acquiredAtEpochMillis = acquiredAtEpochMillis;
    this.callerClass = callerClass;
    this.acquireStack = acquireStack;
  }

  public String getLockId() {
    return lockId;
  }

  public String getMapName() {
    return mapName;
  }

  public String getNodeUuid() {
    return nodeUuid;
  }

  public String getNodeAddress() {
    return nodeAddress;
  }

  public String getThreadName() {
    return threadName;
  }

  public long getThreadId() {
    return threadId;
  }

  public long getAcquiredAtEpochMillis() {
    return acquiredAtEpochMillis;
  }

  public String getCallerClass() {
    return callerClass;
  }

  /**
   * Returns the stored array itself, so changes made by a caller are visible through this
   * instance.
   */
  public String[] getAcquireStack() {
    return acquireStack;
  }
}
