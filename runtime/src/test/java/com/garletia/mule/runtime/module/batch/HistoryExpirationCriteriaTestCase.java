/*
 * Checks that a HistoryExpirationCriteria built with a one-minute window gives the expected answer
 * for a deep-stubbed job instance whose creation time each test stubs: an instance created an hour
 * ago must be reported as expired, and one created now must not.
 */
package com.garletia.mule.runtime.module.batch;

import static org.junit.Assert.assertThat;
import static org.mockito.Answers.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationCriteria;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.hamcrest.core.Is;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class HistoryExpirationCriteriaTestCase extends AbstractMuleTestCase {

  @Mock(answer = RETURNS_DEEP_STUBS)
  private BatchJobInstance jobInstance;

  /**
   * One minute is the threshold the two tests sit on either side of: sixty minutes in the past
   * versus zero.
   */
  private HistoryExpirationCriteria criteria = new HistoryExpirationCriteria(1, TimeUnit.MINUTES);

  @Test
  public void expired() {
    when(jobInstance.getCreationTime()).thenReturn(fromNow(-TimeUnit.HOURS.toMillis(1)));

    assertExpired();
  }

  @Test
  public void notExpired() {
    when(jobInstance.getCreationTime()).thenReturn(new Date());

    assertCurrent();
  }

  /**
   * The offset is in milliseconds from the current clock, so a negative offset gives a date in the
   * past.
   */
  private Date fromNow(long offset) {
    return new Date(System.currentTimeMillis() + offset);
  }

  private void assertExpired() {
    assertThat(criteria.shouldExpire(jobInstance), Is.is(true));
  }

  private void assertCurrent() {
    assertThat(criteria.shouldExpire(jobInstance), Is.is(false));
  }
}
