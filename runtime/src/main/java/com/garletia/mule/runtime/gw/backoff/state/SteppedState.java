package com.garletia.mule.runtime.gw.backoff.state;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;

/**
 * A state that counts the steps taken in it.
 */
abstract class SteppedState extends State {

  protected final int steps;

  SteppedState(BackoffConfiguration configuration, BackoffBarrier backoffBarrier, int steps) {
    super(configuration, backoffBarrier);
    this.steps = steps;
  }

  @Override
  public State go() {
    // Error overrides this; the other stepped states run the unstable closure.
    unstableClosure.ifPresent(Runnable::run);
    return resetClosures();
  }

  @Override
  public boolean equals(Object o) {
    // Class counts too: BackingOff{steps=2} differs from BackingOn{steps=2}.
    return o != null && o.getClass() == getClass() && ((SteppedState) o).steps == steps;
  }

  @Override
  public int hashCode() {
    return 31 * getClass().hashCode() + steps;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{steps=" + steps + "}";
  }
}
