package com.garletia.mule.runtime.gw.backoff.function.dispersion;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/**
 * Scales a value by a random factor between from and to, both ends inclusive, so that clients
 * backing off at the same time do not retry at the same time.
 */
public class RangeDispersant implements Function<Double, Double> {

  private final double from;
  private final double to;

  public RangeDispersant(double from, double to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public Double apply(Double value) {
    // Equal bounds skip the random draw. nextUp(1.0) lets the draw reach 1.0, so the factor can be
    // exactly to: from 0.8, to 1.2 and value 10 give 8 to 12.
    double factor = from == to ? from : from + (to - from) * ThreadLocalRandom.current().nextDouble(0, Math.nextUp(1.0));
    return value * factor;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RangeDispersant && Double.compare(from, ((RangeDispersant) o).from) == 0
        && Double.compare(to, ((RangeDispersant) o).to) == 0;
  }

  @Override
  public int hashCode() {
    return 31 * Double.hashCode(from) + Double.hashCode(to);
  }

  @Override
  public String toString() {
    return "RangeDispersant{from=" + from + ", to=" + to + "}";
  }
}
