/*
 * Checks that HistoryExpirationPolicy combines the job instance's status with a mocked
 * HistoryExpirationCriteria. Setup makes every test start from a successful instance that the
 * criteria would expire. Each test then overrides at most one of those stubs and checks both the
 * policy's answer and whether the criteria was consulted at all. A policy built with null criteria
 * must be rejected with IllegalArgumentException.
 */
package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.EXECUTING;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationCriteria;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class HistoryExpirationPolicyTestCase extends AbstractMuleTestCase {

  @Mock
  private HistoryExpirationCriteria criteria;

  @Mock
  private BatchJobInstance jobInstance;

  private HistoryExpirationPolicy policy;

  @Before
  public void before() {
    policy = new HistoryExpirationPolicy(criteria);

    // Both stubs are defaults that a test can override, because stubbing the same call again later
    // replaces the earlier answer.
    when(jobInstance.getStatus()).thenReturn(SUCCESSFUL);
    when(criteria.shouldExpire(jobInstance)).thenReturn(true);
  }

  @Test
  public void expired() {
    assertThat(policy.shouldExpire(jobInstance), is(true));
    verify(criteria).shouldExpire(jobInstance);
  }

  @Test
  public void oldButRunning() {
    // An EXECUTING status must short-circuit the check, so the policy answers false even though
    // the criteria still returns true, and the verify below shows the criteria is never called.
    jobStillRunning();

    assertThat(policy.shouldExpire(jobInstance), is(false));
    verify(criteria, never()).shouldExpire(jobInstance);
  }

  @Test
  public void notExpired() {
    when(criteria.shouldExpire(jobInstance)).thenReturn(false);

    assertThat(policy.shouldExpire(jobInstance), is(false));
    verify(criteria).shouldExpire(jobInstance);
  }

  @Test(expected = IllegalArgumentException.class)
  public void nullCriteria() {
    new HistoryExpirationPolicy(null);
  }

  private void jobStillRunning() {
    when(jobInstance.getStatus()).thenReturn(EXECUTING);
  }
}
