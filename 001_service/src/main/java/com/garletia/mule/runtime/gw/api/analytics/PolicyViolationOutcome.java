package com.garletia.mule.runtime.gw.api.analytics;

/**
 * How a policy dealt with a request it did not let through as is.
 */
public enum PolicyViolationOutcome {

  VIOLATION("VIOLATION"), WARNING("WARNING");

  private final String name;

  PolicyViolationOutcome(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
