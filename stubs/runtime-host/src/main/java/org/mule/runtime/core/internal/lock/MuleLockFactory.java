// Stand-in for the runtime host's MuleLockFactory.
package org.mule.runtime.core.internal.lock;

import java.util.concurrent.locks.Lock;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lock.LockProvider;
public class MuleLockFactory implements Initialisable {
  private LockProvider lockProvider;
  public void setLockProvider(LockProvider lockProvider) { this.lockProvider = lockProvider; }
  public void initialise() throws InitialisationException {
    if (lockProvider == null) { lockProvider = new SingleServerLockProvider(); }
  }
  public Lock createLock(String lockId) { return lockProvider.createLock(lockId); }
}
