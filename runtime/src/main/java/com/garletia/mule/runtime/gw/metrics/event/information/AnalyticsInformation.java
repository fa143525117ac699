package com.garletia.mule.runtime.gw.metrics.event.information;

import java.io.Serializable;

/**
 * The analytics settings as reported in metrics.
 */
public class AnalyticsInformation implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * All fields are final, so the settings are fixed once built.
   */
  private final boolean enabled;
  private final int pushFrequency;
  private final boolean throughAgent;

  /**
   * The two booleans flank the frequency, so their order matters: enabled, then throughAgent.
   */
  public AnalyticsInformation(boolean enabled, int pushFrequency, boolean throughAgent) {
    this.enabled = enabled;
    this.pushFrequency = pushFrequency;
    this.throughAgent = throughAgent;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getPushFrequency() {
    return pushFrequency;
  }

  public boolean isThroughAgent() {
    return throughAgent;
  }
}
