/*
 * Verifies that the batch lock factory hands out locks that shut out other threads. Different IDs
 * must give different lock objects, and a second request with an existing ID must return a lock
 * that is also held against other threads. The tryLock helper takes the lock on the test thread
 * and checks that a second thread cannot grab it.
 */
package com.garletia.mule.runtime.module.batch.engine;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNot.not;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.hamcrest.core.IsSame.sameInstance;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.runtime.module.batch.internal.engine.BatchLockFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class BatchLockFactoryTestCase extends AbstractMuleTestCase {

  private static final String LOCK1_ID = "lock1";
  private static final String LOCK2_ID = "lock2";
  private BatchLockFactory lockFactory;

  @Before
  public void setUp() throws Exception {
    this.lockFactory = new BatchLockFactory();
    // The factory is initialised before any createLock call in every test.
    this.lockFactory.initialise();
  }

  @Test
  public void lockIdsDontCollide() throws Exception {
    final Lock lock1 = lockFactory.createLock(LOCK1_ID);
    final Lock lock2 = lockFactory.createLock(LOCK2_ID);

    assertThat(lock1, notNullValue());
    assertThat(lock2, notNullValue());

    assertThat(lock2, not(sameInstance(lock1)));

    // Test that different instances but with same ID share the same lock under the hood
    final Lock lock1Mirror = lockFactory.createLock(LOCK1_ID);
    assertThat(lock1Mirror, notNullValue());
    // lock1 stays held by the test thread while its mirror is locked and probed.
    lock1.lock();
    tryLock(lock1Mirror);
  }

  @Test
  public void lock() throws Exception {
    tryLock(lockFactory.createLock(LOCK1_ID));
  }

  private void tryLock(final Lock lock) throws Exception {
    final Latch latch = new Latch();
    final AtomicBoolean couldAcquire = new AtomicBoolean(false);

    lock.lock();
    try {
      // The other thread tries without waiting and records the outcome, then releases the latch so
      // the test thread knows it has finished.
      new Thread(() -> {
        couldAcquire.set(lock.tryLock());
        latch.release();
      }).start();

      // Fails if the probe thread does not report back within one second.
      assertTrue(latch.await(1, TimeUnit.SECONDS));
      assertThat(couldAcquire.get(), is(false));

    } finally {
      // Released in finally so a failed assertion does not leave the lock held.
      lock.unlock();
    }
  }
}
