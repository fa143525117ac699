package com.garletia.mule.runtime.gw.backoff.state;

import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

/**
 * The run crashed. Each further run counts one step more; under fast recovery the state stays
 * here whatever the outcome, otherwise a run without error leaves it.
 */
public class Error extends SteppedState {

  public Error(BackoffConfiguration configuration, BackoffBarrier backoffBarrier, int steps) {
    super(configuration, backoffBarrier, steps);
  }

  @Override
  public State next(SessionMetadata sessionMetadata) {
    // Under fast recovery even a clean run counts one more error step; without it, only an error
    // keeps the state here.
    if (configuration.isFastRecovery() || backoffBarrier.gotError(sessionMetadata)) {
      return new Error(configuration, backoffBarrier, steps + 1);
    }
    if (backoffBarrier.shouldBackoff(sessionMetadata, configuration)) {
      // Capped at backoffSteps, since error steps can rise past it.
      return new BackingOff(configuration, backoffBarrier, Math.min(steps, configuration.backoffSteps()));
    }
    return new Stable(configuration, backoffBarrier);
  }

  @Override
  public Period delay() {
    return Period.seconds(configuration.backoff().apply(steps));
  }

  @Override
  public State go() {
    // An unset or empty error closure runs nothing.
    if (errorClosure != null) {
      errorClosure.ifPresent(Runnable::run);
    }
    return resetClosures();
  }

  @Override
  public State log() {
    LOGGER.debug("Error, step {}: next run in {}.", steps, delay());
    return this;
  }
}
