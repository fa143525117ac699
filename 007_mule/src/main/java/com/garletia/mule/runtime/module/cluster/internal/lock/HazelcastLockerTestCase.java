/*
 * Unit tests for HazelcastClusterLocker, a thread that tries to take a Hazelcast CP FencedLock and
 * calls PrimaryClusterNodeNotifier when it gets it. before() stubs the CP subsystem so "lockId"
 * resolves to the mocked lock, then starts the locker thread. after() interrupts that thread and
 * joins it. Each test first stubs lock.tryLock. It then uses a PollingProber to wait for the
 * notifier calls it expects, and checks whether the thread is still alive afterwards.
 */
package com.garletia.mule.runtime.module.cluster.internal.lock;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.OperationTimeoutException;
import com.hazelcast.cp.CPSubsystem;
import com.hazelcast.cp.lock.FencedLock;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterLocker;
import com.garletia.mule.runtime.module.cluster.internal.boot.notification.PrimaryClusterNodeNotifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.probe.JUnitProbe;
import org.mule.tck.probe.PollingProber;

@RunWith(MockitoJUnitRunner.class)
public class HazelcastLockerTestCase extends AbstractMuleTestCase {

  /**
   * Passed to the locker constructor as its heartbeat timeout argument.
   */
  private static final int HEARTBEAT_TIMEOUT_SECS = 500;
  /**
   * The prober re-runs a failing check every 200 ms for at most 2000 ms, so the asynchronous
   * locker thread has time to act.
   */
  private static final int PROBER_CHECK_INTERVAL = 200;
  private static final int PROBER_TIMEOUT = 2000;
  private static final int THREAD_JOIN_TIMEOUT = 2000;

  @Mock
  private FencedLock lock;
  @Mock
  private HazelcastInstance hazelcastInstance;
  @Mock
  private CPSubsystem cpSubsystem;
  @Mock
  private PrimaryClusterNodeNotifier notifier;

  private HazelcastClusterLocker hzLockerThread;

  @Before
  public void before() {
    // Both stubs must exist before start(), because the running thread resolves the lock through
    // hazelcastInstance and cpSubsystem.
    when(hazelcastInstance.getCPSubsystem()).thenReturn(cpSubsystem);
    when(cpSubsystem.getLock("lockId")).thenReturn(lock);
    hzLockerThread =
        new HazelcastClusterLocker("lockId", hazelcastInstance, notifier, HEARTBEAT_TIMEOUT_SECS);

    hzLockerThread.start();
  }

  @After
  public void after() throws InterruptedException {
    // The join is bounded, so a locker that ignores the interrupt cannot hang teardown for more
    // than 2000 ms.
    hzLockerThread.interrupt();
    hzLockerThread.join(THREAD_JOIN_TIMEOUT);
  }

  @Test
  public void canLock() throws InterruptedException {
    when(lock.tryLock(anyLong(), any())).thenReturn(true);

    new PollingProber(PROBER_TIMEOUT, PROBER_CHECK_INTERVAL).check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        verify(notifier).notifyPrimaryClusterNode();
        return true;
      }
    });

    assertThat(hzLockerThread.isAlive(), is(true));
  }

  @Test
  public void cannotLock() throws InterruptedException {
    // With tryLock always failing, never() holds on the first probe, so this only shows that
    // nothing was notified and the thread did not die.
    when(lock.tryLock(anyLong(), any())).thenReturn(false);

    new PollingProber(PROBER_TIMEOUT, PROBER_CHECK_INTERVAL).check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        verify(notifier, never()).notifyPrimaryClusterNode();
        return true;
      }
    });

    assertThat(hzLockerThread.isAlive(), is(true));
  }

  @Test
  public void heartbeatTimeout() throws InterruptedException {
    // The exception is a mock, so its getStackTrace is stubbed to return an empty array instead of
    // Mockito's default null for anything that reads the trace.
    final OperationTimeoutException operationTimeoutException = mock(OperationTimeoutException.class);
    when(operationTimeoutException.getStackTrace()).thenReturn(new StackTraceElement[0]);

    // The first tryLock call clears the stub, makes later calls succeed and then throws. A
    // notification can therefore only come from a retry after the timeout, which proves the thread
    // survived the exception.
    when(lock.tryLock(anyLong(), any())).thenAnswer(new Answer<Boolean>() {

      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        // Simulate the reconnection to the lock after the times out.
        reset(lock);
        when(lock.tryLock(anyLong(), any())).thenReturn(true);
        //Throw the exception like if there was a timeout sending the heartbeat.
        throw operationTimeoutException;
      }
    });

    new PollingProber(PROBER_TIMEOUT, PROBER_CHECK_INTERVAL).check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        verify(notifier).notifyPrimaryClusterNode();
        return true;
      }
    });

    assertThat(hzLockerThread.isAlive(), is(true));
  }

  @Test
  public void stillOwningLock() throws InterruptedException {
    // Reporting that the current thread still holds the lock lets a later notifyIfPollingNode
    // notify again without a new tryLock.
    when(lock.isLockedByCurrentThread()).thenReturn(true);
    when(lock.tryLock(anyLong(), any())).thenReturn(true);

    new PollingProber(PROBER_TIMEOUT, PROBER_CHECK_INTERVAL).check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        // notifyIfPollingNode is reached only after the first notification is verified, so the
        // next probe expects exactly two calls in total.
        verify(notifier).notifyPrimaryClusterNode();

        // Trigger another notification check on the locker.
        hzLockerThread.notifyIfPollingNode();

        return true;
      }
    });

    new PollingProber(PROBER_TIMEOUT, PROBER_CHECK_INTERVAL).check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        verify(notifier, times(2)).notifyPrimaryClusterNode();

        return true;
      }
    });

    assertThat(hzLockerThread.isAlive(), is(true));
  }

  @Test
  public void notOwnedAfterClusterMerge() throws InterruptedException {
    // The first tryLock reports success, which triggers one notification. The answer then switches
    // the lock to "not acquirable, not held", which models a lost lock after a merge.
    when(lock.tryLock(anyLong(), any())).thenAnswer(new Answer<Boolean>() {

      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        // The node does not hold the lock any more.
        reset(lock);
        when(lock.tryLock(anyLong(), any())).thenReturn(false);

        when(lock.isLockedByCurrentThread()).thenReturn(false);

        return true;
      }
    });

    new PollingProber(PROBER_TIMEOUT, PROBER_CHECK_INTERVAL).check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        verify(notifier).notifyPrimaryClusterNode();
        // Clearing the notifier's recorded calls makes the next never() check count only what
        // happens after this point.
        reset(notifier);

        // Trigger another notification check on the locker.
        hzLockerThread.notifyIfPollingNode();

        return true;
      }
    });

    new PollingProber(PROBER_TIMEOUT, PROBER_CHECK_INTERVAL).check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        verify(notifier, never()).notifyPrimaryClusterNode();
        // Because reset(lock) inside the answer erased earlier interactions, this requires exactly
        // one ownership check since then, namely the one done by notifyIfPollingNode.
        verify(lock).isLockedByCurrentThread();
        return true;
      }
    });

    assertThat(hzLockerThread.isAlive(), is(true));
  }

  @Test
  public void errorScenario() {
    // A RuntimeException wrapping InterruptedException is expected to end the locker thread, so
    // the probe waits until isAlive turns false.
    Exception error = new RuntimeException(new InterruptedException());

    when(lock.tryLock(anyLong(), any())).thenThrow(error);

    new PollingProber(PROBER_TIMEOUT, PROBER_CHECK_INTERVAL).check(new JUnitProbe() {

      @Override
      protected boolean test() throws Exception {
        assertThat(hzLockerThread.isAlive(), is(false));
        return true;
      }
    });
  }
}
