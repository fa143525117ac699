package com.garletia.mule.runtime.gw.api.config;

/**
 * The gateway usage metrics settings: whether they are collected (default yes), how many events wait for the
 * sender at most, and every how many seconds a status event is made.
 */
public class MetricsConfiguration {

  public static final String METRICS_ENABLED = "anypoint.platform.metrics_enabled";
  public static final String METRICS_CAPACITY = "anypoint.platform.metrics_capacity";
  public static final String METRICS_STATUS_FREQUENCY = "anypoint.platform.metrics_status_frequency";

  public boolean metricsEnabled() {
    // Only "false" (any case, spaces trimmed) turns metrics off; "no" or "0" keeps them on.
    return !"false".equalsIgnoreCase(System.getProperty(METRICS_ENABLED, "true").trim());
  }

  public int getMetricsCapacity() {
    // Integer.getInteger decodes the value, so "0x10" gives 16; an unparsable " 500" gives 1000.
    return Integer.getInteger(METRICS_CAPACITY, 1000);
  }

  public int getMetricsStatusFrequency() {
    // Read the same way as capacity; 600 seconds is ten minutes.
    return Integer.getInteger(METRICS_STATUS_FREQUENCY, 600);
  }
}
