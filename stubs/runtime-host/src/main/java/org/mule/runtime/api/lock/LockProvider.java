// Stand-in for the runtime host's lock provider service.
package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;

public interface LockProvider {

  Lock createLock(String lockId);
}
