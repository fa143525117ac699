package com.garletia.mule.runtime.gw.backoff.scheduler.configuration;

import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.scheduler.observer.FastRecoveryObserver;

import java.util.List;

/**
 * A scheduling configuration plus the observers told how each fast-recovery run ended.
 */
public class FastRecoveryConfiguration {

  private final SchedulingConfiguration schedulingConfiguration;
  private final List<FastRecoveryObserver> observers;

  public FastRecoveryConfiguration(SchedulingConfiguration schedulingConfiguration, List<FastRecoveryObserver> observers) {
    this.schedulingConfiguration = schedulingConfiguration;
    // Held as given, not copied: later changes to the caller's list show here.
    this.observers = observers;
  }

  public Period delay() {
    return schedulingConfiguration.delay();
  }

  public Period frequency() {
    return schedulingConfiguration.frequency();
  }

  public List<FastRecoveryObserver> observers() {
    return observers;
  }

  @Override
  public String toString() {
    // Observers are left out of the text.
    return "FastRecoveryConfiguration{delay=" + delay() + ", frequency=" + frequency() + "}";
  }
}
