package com.garletia.mule.runtime.gw.backoff.function;

import java.util.Objects;
import java.util.function.Function;

/**
 * Rounds the result of a function to the nearest integer, halves up.
 */
public class Round implements Function<Integer, Integer> {

  private final Function<Integer, Double> function;

  public Round(Function<Integer, Double> function) {
    this.function = function;
  }

  @Override
  public Integer apply(Integer x) {
    // Math.round halves up: 2.5 gives 3, -2.5 gives -2, and 2.4 gives 2.
    return (int) Math.round(function.apply(x));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Round && Objects.equals(function, ((Round) o).function);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(function);
  }

  @Override
  public String toString() {
    return "Round{" + function + "}";
  }
}
