// Stand-in for the runtime host's lock factory: called members only.
package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory {

  Lock createLock(String lockId);
}
