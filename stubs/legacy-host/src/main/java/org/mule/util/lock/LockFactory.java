// Stand-in for the older-generation host's org.mule.util.lock.LockFactory: called members only.
package org.mule.util.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory {
    Lock createLock(String lockId);
}
