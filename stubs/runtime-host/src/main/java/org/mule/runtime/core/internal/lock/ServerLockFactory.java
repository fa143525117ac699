// Stand-in for the runtime host's container lock factory: local locks until a provider is set.
package org.mule.runtime.core.internal.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.lock.LockProvider;

public class ServerLockFactory implements LockFactory {

  private final Map<String, Lock> localLocks = new ConcurrentHashMap<>();
  private LockProvider lockProvider = id -> localLocks.computeIfAbsent(id, k -> new ReentrantLock());

  public void setLockProvider(LockProvider lockProvider) {
    this.lockProvider = lockProvider;
  }

  @Override
  public Lock createLock(String lockId) {
    return lockProvider.createLock(lockId);
  }
}
