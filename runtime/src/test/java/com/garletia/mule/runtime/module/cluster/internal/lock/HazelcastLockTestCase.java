/*
 * Unit tests for HazelcastLock, a java.util.concurrent Lock backed by a Hazelcast IMap keyed by a
 * lock id. The tests also cover how HazelcastLockProvider reports failures in getMap. Each test
 * calls one Lock method on an instance built over a deep-stubbed map mock and verifies the
 * matching IMap call. The timed tryLock test shows the wait being split into one-second map
 * attempts, and Hazelcast failures turning into a false result or a cluster exception.
 */
package com.garletia.mule.runtime.module.cluster.internal.lock;

import static java.lang.Thread.currentThread;
import static java.lang.Thread.sleep;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.api.exception.ClusterRuntimeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class HazelcastLockTestCase extends AbstractMuleTestCase {

  private static final String LOCK_ID = "lockId";

  @Mock(answer = RETURNS_DEEP_STUBS)
  private IMap locksMap;

  private HazelcastLock hazelcastLock;

  @Before
  public void setup() {
    // The third constructor argument is null here, and none of these tests touch it.
    hazelcastLock = new HazelcastLock(this.locksMap, LOCK_ID, null);
  }

  @After
  public void tearDown() {
    // Clear the interrupted flag of the runner thread after each test
    Thread.interrupted();
  }

  @Test
  public void lockDelegatesToHazelcastMap() {
    hazelcastLock.lock();
    verify(locksMap, times(1)).lock(LOCK_ID);
  }

  @Test
  public void lockInterruptiblyDelegatesToHazelcastMap() throws InterruptedException {
    hazelcastLock.lockInterruptibly();
    // lockInterruptibly is expected to use the same blocking IMap.lock call as lock().
    verify(locksMap, times(1)).lock(LOCK_ID);
  }

  @Test
  public void tryLockDelegatesToHazelcastMap() {
    hazelcastLock.tryLock();
    verify(locksMap, times(1)).tryLock(LOCK_ID);
  }

  @Test
  public void tryLockWithTimeoutDelegatesToHazelcastMap() throws InterruptedException {
    // Each one-second attempt sleeps its full second and then fails, so a 10-second tryLock fits
    // about 10 attempts (10 s / 1000 ms). The lower bound of 9 allows for time used between
    // attempts.
    when(locksMap.tryLock(LOCK_ID, 1000, MILLISECONDS)).then(inv -> {
      sleep(1000);
      return false;
    });
    hazelcastLock.tryLock(10, SECONDS);
    verify(locksMap, atLeast(9)).tryLock(LOCK_ID, 1000, MILLISECONDS);
    verify(locksMap, atMost(10)).tryLock(LOCK_ID, 1000, MILLISECONDS);
  }

  @Test
  public void unlockDelegatesToHazelcastMap() {
    hazelcastLock.unlock();
    verify(locksMap, times(1)).unlock(LOCK_ID);
  }

  @Test(expected = UnsupportedOperationException.class)
  public void newConditionThrowsException() {
    hazelcastLock.newCondition();
  }

  @Test
  public void tryLockWithError() throws Exception {
    when(locksMap.tryLock(any())).thenThrow(HazelcastException.class);
    when(locksMap.tryLock(any(), anyLong(), any())).thenThrow(HazelcastException.class);
    // A HazelcastException from either tryLock form must come back as false rather than propagate.
    assertThat(hazelcastLock.tryLock(), is(false));
    assertThat(hazelcastLock.tryLock(10, MILLISECONDS), is(false));
  }

  @Test(expected = ClusterQuorumException.class)
  public void createLockQuorumError() throws Exception {
    HazelcastInstance hazelcastInstance = mock(HazelcastInstance.class);
    // Failures from getMap must reach the caller of createLock with their own type, first
    // ClusterQuorumException here and then ClusterRuntimeException in the next test.
    when(hazelcastInstance.getMap(any())).thenThrow(ClusterQuorumException.class);
    HazelcastLockProvider provider = new HazelcastLockProvider("id", hazelcastInstance, "app");
    provider.createLock("some");
  }

  @Test(expected = ClusterRuntimeException.class)
  public void createLockRuntimeError() throws Exception {
    HazelcastInstance hazelcastInstance = mock(HazelcastInstance.class);
    when(hazelcastInstance.getMap(any())).thenThrow(ClusterRuntimeException.class);
    HazelcastLockProvider provider = new HazelcastLockProvider("id", hazelcastInstance, "app");
    provider.createLock("some");
  }

}
