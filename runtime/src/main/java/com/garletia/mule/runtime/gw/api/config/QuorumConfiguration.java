package com.garletia.mule.runtime.gw.api.config;

/**
 * How long a clustered gateway waits between checks that the cluster has quorum before it finishes starting, from
 * {@code -Danypoint.platform.quorum_check_delay} (seconds, 1 by default).
 */
public class QuorumConfiguration extends RuntimeConfiguration {

  public static final String QUORUM_CHECK_DELAY = "anypoint.platform.quorum_check_delay";

  public int delaySeconds() {
    // A non-number logs a warning and gives 1 second.
    return parseIntOrDefault(QUORUM_CHECK_DELAY, 1);
  }
}
