// Stand-in for the runtime host type org.mule.runtime.api.lock.LockFactory: called members only.
package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;
public interface LockFactory {
  Lock createLock(String lockId);
}
