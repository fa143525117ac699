// Stand-in for the runtime host's SingleServerLockProvider: the single-server lock provider.
package org.mule.runtime.core.internal.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.mule.runtime.api.lock.LockProvider;
/** One reentrant lock per id within this server: the same id gives the same lock. */
public class SingleServerLockProvider implements LockProvider {
  private final Map<String, Lock> locks = new ConcurrentHashMap<>();
  public Lock createLock(String lockId) { return locks.computeIfAbsent(lockId, id -> new ReentrantLock()); }
}
