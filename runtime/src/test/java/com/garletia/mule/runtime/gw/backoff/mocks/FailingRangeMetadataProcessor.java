/*
 * Test barrier that decides on backoff purely by call count and ignores both the session metadata
 * and the configuration. Each shouldBackoff call advances an iteration counter and reports true
 * when any failing range contains it.
 */
package com.garletia.mule.runtime.gw.backoff.mocks;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.engine.Range;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

import java.util.List;

public class FailingRangeMetadataProcessor implements BackoffBarrier {

  private final List<Range> failingRanges;
  private int iteration;

  public FailingRangeMetadataProcessor(final List<Range> failingRanges) {
    this.failingRanges = failingRanges;
    iteration = 0;
  }

  @Override
  public boolean shouldBackoff(final SessionMetadata sessionMetadata, final BackoffConfiguration configuration) {
    // The counter is incremented before the check, so the first call tests iteration 1.
    iteration++;
    return failingRanges.stream().anyMatch(range -> range.contains(iteration));
  }

  /**
   * Always reports that no error occurred.
   */
  public boolean gotError(SessionMetadata sessionMetadata) {
    return false;
  }

}
