package com.garletia.mule.runtime.gw.api.analytics;

/**
 * What a policy did with a request it rejected.
 */
public enum PolicyViolationOutcome {

  VIOLATION("violation");

  private final String name;

  PolicyViolationOutcome(String name) {
    this.name = name;
  }

  /**
   * Gives the lower-case "violation", not the constant's name() "VIOLATION".
   */
  public String getName() {
    return name;
  }
}
