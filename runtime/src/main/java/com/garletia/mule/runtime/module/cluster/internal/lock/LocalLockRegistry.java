package com.garletia.mule.runtime.module.cluster.internal.lock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Per-node registry of locks currently held by this JVM. Populated on a successful acquire inside
 * {@link HazelcastLock} and snapshotted by the diagnostic {@link CollectLocalLocksTask}.
 *
 * <p>Tracking is per Java {@link Thread}: the same JVM-node thread acquiring the same lock id twice does not overwrite the
 * existing entry. A reentrant re-acquisition (via {@link java.util.concurrent.locks.Lock#lock()}) is therefore not
 * recorded a second time, and the eventual first unlock clears the original entry.
 */
public final class LocalLockRegistry {

  /** System property to disable diagnostics entirely. Defaults to enabled. */
  public static final String DIAGNOSTICS_ENABLED_PROPERTY = "mule.cluster.lock.diagnostics.enabled";

  /** System property to control how many JVM stack frames of the acquire call point are captured per entry. Defaults to 0. */
  public static final String DIAGNOSTICS_STACK_DEPTH_PROPERTY = "mule.cluster.lock.diagnostics.stackDepth";

  private static final int DEFAULT_STACK_DEPTH = 0;
  /**
   * Read once when the class loads; any value other than "true" (ignoring case) turns diagnostics
   * off for the shared instance.
   */
  private static final boolean ENABLED_DIAGNOSTICS =
      Boolean.parseBoolean(System.getProperty(DIAGNOSTICS_ENABLED_PROPERTY, "true"));

  /**
   * Process-wide singleton shared by every HazelcastLock built through the public constructor.
   */
  private static final LocalLockRegistry INSTANCE = new LocalLockRegistry();

  private final ConcurrentMap<LockKey, Entry> entries = new ConcurrentHashMap<>();
  private final boolean enabled;
  private final int stackDepth;

  LocalLockRegistry() {
    // The stack depth comes from a system property as an integer; a missing or unparsable value
    // falls back to 0.
    this(ENABLED_DIAGNOSTICS, Integer.getInteger(DIAGNOSTICS_STACK_DEPTH_PROPERTY, DEFAULT_STACK_DEPTH));
  }

  /**
   * Creates an isolated instance with explicit configuration.
   */
  LocalLockRegistry(boolean enabled, int stackDepth) {
    this.enabled = enabled;
    this.stackDepth = stackDepth;
  }

  public static LocalLockRegistry getInstance() {
    return INSTANCE;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @return {@code true} when the configured stack depth is zero, meaning entries will not include a caller stack.
   */
  public boolean isEmptyStackConfiguration() {
    return stackDepth == 0;
  }

  public void recordAcquisition(String lockId, String mapName) {
    if (!enabled) {
      return;
    }
    final Thread current = Thread.currentThread();
    final LockKey key = new LockKey(lockId, current.getId());
    // computeIfAbsent keeps the first entry, so a reentrant acquire leaves the original timestamp
    // and stack in place.
    entries.computeIfAbsent(key,
                            k -> new Entry(mapName,
                                           System.currentTimeMillis(),
                                           current.getName(),
                                           captureStack()));
  }

  public void recordRelease(String lockId) {
    if (!enabled) {
      return;
    }
    // Removes the entry for this lock id and the current thread only; a release from another
    // thread removes nothing.
    entries.remove(new LockKey(lockId, Thread.currentThread().getId()));
  }

  /**
   * Returns a snapshot of the entries currently tracked on this node.
   */
  public Collection<LockHolderInfo> snapshot(String nodeUuid, String nodeAddress) {
    // Iterates a concurrent map, so entries added or removed meanwhile may or may not appear; no
    // exception is thrown.
    final List<LockHolderInfo> snapshot = new ArrayList<>(entries.size());
    for (Map.Entry<LockKey, Entry> e : entries.entrySet()) {
      final LockKey key = e.getKey();
      final Entry value = e.getValue();
      snapshot.add(new LockHolderInfo(key.lockId,
                                      value.mapName,
                                      nodeUuid,
                                      nodeAddress,
                                      value.threadName,
                                      key.threadId,
                                      value.acquiredAtEpochMillis,
                                      firstNonRegistryFrame(value.acquireStack),
                                      value.acquireStack));
    }
    return snapshot;
  }

  public int size() {
    return entries.size();
  }

  private String[] captureStack() {
    // Zero or a negative depth skips the stack walk entirely and stores an empty array.
    if (stackDepth <= 0) {
      return new String[0];
    }
    final StackTraceElement[] full = Thread.currentThread().getStackTrace();
    // Drop the frames belonging to the registry/lock plumbing so the first kept frame is the user caller.
    final String registryClass = LocalLockRegistry.class.getName();
    final String hazelcastLockClass = HazelcastLock.class.getName();
    final List<String> kept = new ArrayList<>(Math.min(stackDepth, full.length));
    for (StackTraceElement frame : full) {
      final String cn = frame.getClassName();
      if (cn.equals("java.lang.Thread") && "getStackTrace".equals(frame.getMethodName())) {
        continue;
      }
      if (cn.equals(registryClass) || cn.equals(hazelcastLockClass)) {
        continue;
      }
      // ConcurrentHashMap frames are dropped only before the first kept frame, which skips the
      // computeIfAbsent frames above the caller.
      if (cn.startsWith("java.util.concurrent.ConcurrentHashMap") && kept.isEmpty()) {
        continue;
      }
      kept.add(frame.toString());
      // Stops after stackDepth frames; for example a depth of 3 keeps at most three caller frames.
      if (kept.size() >= stackDepth) {
        break;
      }
    }
    return kept.toArray(new String[0]);
  }

  private static String firstNonRegistryFrame(String[] frames) {
    for (String frame : frames) {
      if (frame != null && !frame.startsWith(LocalLockRegistry.class.getName())
          && !frame.startsWith(HazelcastLock.class.getName())) {
        return frame;
      }
    }
    // Reached when every frame is lock plumbing or the array is empty; an empty stack yields
    // "unknown".
    return frames.length > 0 ? frames[0] : "unknown";
  }

  /**
   * Composite key of lock id and thread id: a thread that acquired the same lock id twice (reentrant) keeps a single entry.
   */
  private static final class LockKey {
    final String lockId;
    final long threadId;

    LockKey(String lockId, long threadId) {
      this.lockId = lockId;
      this.threadId = threadId;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof LockKey)) {
        return false;
      }
      LockKey other = (LockKey) o;
      // Both fields must match; the same lock id held by two threads gives two separate entries.
      return threadId == other.threadId && lockId.equals(other.lockId);
    }

    @Override
    public int hashCode() {
      return 31 * lockId.hashCode() + Long.hashCode(threadId);
    }
  }

  private static final class Entry {
    final String mapName;
    final long acquiredAtEpochMillis;
    final String threadName;
    final String[] acquireStack;

    Entry(String mapName, long acquiredAtEpochMillis, String threadName, String[] acquireStack) {
      this.mapName = mapName;
      this.acquiredAtEpochMillis = acquiredAtEpochMillis;
      this.threadName = threadName;
      this.acquireStack = acquireStack;
    }
  }
}
