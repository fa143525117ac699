package com.garletia.mule.runtime.module.batch.internal.engine;

import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.internal.lock.MuleLockFactory;
import org.mule.runtime.core.internal.lock.SingleServerLockProvider;

/**
 * {@link Initialisable} factory of {@link Lock}s backed by a {@link MuleLockFactory}
 * using a single server lock provider.
 */
public class BatchLockFactory implements Initialisable {

  private MuleLockFactory lockFactory;

  @Override
  public void initialise() throws InitialisationException {
    // Must run before createLock; until then lockFactory is null and createLock throws a
    // NullPointerException.
    lockFactory = new MuleLockFactory();
    // The provider has to be set before the factory's own initialise is called.
    lockFactory.setLockProvider(new SingleServerLockProvider());
    lockFactory.initialise();
  }

  public Lock createLock(String lockId) {
    // Locks come from a single-server provider, so they coordinate threads in this runtime only.
    return lockFactory.createLock(lockId);
  }
}
