package com.garletia.mule.runtime.gw.backoff.state;

import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;

/**
 * No backoff: runs go at the regular frequency.
 */
public class Stable extends State {

  public Stable(BackoffConfiguration configuration, BackoffBarrier backoffBarrier) {
    super(configuration, backoffBarrier);
  }

  @Override
  public State next(SessionMetadata sessionMetadata) {
    if (backoffBarrier.gotError(sessionMetadata)) {
      // A first error or backoff always starts at step 1.
      return new Error(configuration, backoffBarrier, 1);
    }
    if (backoffBarrier.shouldBackoff(sessionMetadata, configuration)) {
      return new BackingOff(configuration, backoffBarrier, 1);
    }
    return resetClosures();
  }

  @Override
  public Period delay() {
    // No extra delay; runs go at the regular frequency.
    return Period.seconds(0);
  }

  @Override
  public State go() {
    stableClosure.ifPresent(Runnable::run);
    return resetClosures();
  }

  @Override
  public State log() {
    LOGGER.trace("Stable: no backoff.");
    return this;
  }

  @Override
  public boolean equals(Object o) {
    // Stable has no step, so every Stable equals every other.
    return o != null && o.getClass() == getClass();
  }

  @Override
  public int hashCode() {
    return getClass().hashCode();
  }

  @Override
  public String toString() {
    return "Stable";
  }
}
