package com.garletia.mule.runtime.gw.backoff.state;

import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

/**
 * The endpoint is failing: each further failure waits longer, up to the configured backoff steps.
 * A success starts backing on one step lower, or goes straight to stable under fast recovery.
 */
public class BackingOff extends SteppedState {

  public BackingOff(BackoffConfiguration configuration, BackoffBarrier backoffBarrier, int steps) {
    super(configuration, backoffBarrier, steps);
  }

  @Override
  public State next(SessionMetadata sessionMetadata) {
    // An error wins over backoff, and its step count goes on rising, not capped by backoffSteps.
    if (backoffBarrier.gotError(sessionMetadata)) {
      return new Error(configuration, backoffBarrier, steps + 1);
    }
    if (backoffBarrier.shouldBackoff(sessionMetadata, configuration)) {
      // Capped at backoffSteps: with 5 of them, step 5 stays at 5.
      return new BackingOff(configuration, backoffBarrier, Math.min(steps + 1, configuration.backoffSteps()));
    }
    // Steps 4 with backonSteps 2 give BackingOn with 2 steps; steps 1 gives 0, so Stable.
    int backonSteps = Math.min(steps - 1, configuration.backonSteps());
    if (configuration.isFastRecovery() || backonSteps <= 0) {
      return new Stable(configuration, backoffBarrier);
    }
    return new BackingOn(configuration, backoffBarrier, backonSteps);
  }

  @Override
  public Period delay() {
    // The backoff function maps the step to whole seconds.
    return Period.seconds(configuration.backoff().apply(steps));
  }

  @Override
  public State log() {
    LOGGER.debug("Backing off, step {}: next run in {}.", steps, delay());
    return this;
  }
}
