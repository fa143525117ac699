/*
 * Deterministic dispersant for tests: the nth call multiplies its input by n, and lastMultiplier
 * exposes n so that tests can predict the result.
 */
package com.garletia.mule.runtime.gw.backoff.mocks;

import java.util.function.Function;

public class ControlledDispersant implements Function<Double, Double> {

  int lastMultiplier = 0;

  public int lastMultiplier() {
    return lastMultiplier;
  }

  @Override
  public Double apply(final Double value) {
    lastMultiplier++;
    return value * lastMultiplier;
  }

}
