package com.garletia.mule.runtime.gw.backoff.state;

import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

/**
 * The endpoint recovered: each success waits less, until stable. A failure backs off again from
 * the same step.
 */
public class BackingOn extends SteppedState {

  public BackingOn(BackoffConfiguration configuration, BackoffBarrier backoffBarrier, int steps) {
    super(configuration, backoffBarrier, steps);
  }

  @Override
  public State next(SessionMetadata sessionMetadata) {
    if (backoffBarrier.gotError(sessionMetadata)) {
      // An error counts one step past the current one.
      return new Error(configuration, backoffBarrier, steps + 1);
    }
    if (backoffBarrier.shouldBackoff(sessionMetadata, configuration)) {
      // Backs off again from the same step, without the backoffSteps cap.
      return new BackingOff(configuration, backoffBarrier, steps);
    }
    // Step 1 is the last: steps go 3, 2, 1, and a success at 1 gives Stable.
    if (steps - 1 <= 0) {
      return new Stable(configuration, backoffBarrier);
    }
    return new BackingOn(configuration, backoffBarrier, steps - 1);
  }

  @Override
  public Period delay() {
    return Period.seconds(configuration.backon().apply(steps));
  }

  @Override
  public State log() {
    LOGGER.debug("Backing on, step {}: next run in {}.", steps, delay());
    return this;
  }
}
