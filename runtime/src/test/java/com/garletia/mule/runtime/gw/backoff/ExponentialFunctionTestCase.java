/*
 * Unit tests for the bounded exponential function, its dispersion hook and the rounding wrapper.
 * Each test builds functions through the exp and dispersantExp helpers, which take a base, a
 * minimum exponent, a maximum exponent and a multiplier. The tests then check results for inputs
 * below, inside and above the exponent range. A fresh ControlledDispersant is made before every
 * test, so its call counter starts at zero each time.
 */
package com.garletia.mule.runtime.gw.backoff;

import static java.util.stream.IntStream.range;
import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.core.Is.is;

import com.garletia.mule.runtime.gw.backoff.function.BoundedExponentialFunction;
import com.garletia.mule.runtime.gw.backoff.function.Round;
import com.garletia.mule.runtime.gw.backoff.function.dispersion.RangeDispersant;
import com.garletia.mule.runtime.gw.backoff.mocks.ControlledDispersant;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Test;

public class ExponentialFunctionTestCase {

  private ControlledDispersant dispersant;

  @Before
  public void setUp() {
    this.dispersant = new ControlledDispersant();
  }

  @Test
  public void limitedExponentialFunction() {
    // With base 2 and the exponent clamped to 0..2, inputs -1 and 0 give 2^0 = 1, input 1 gives 2,
    // and input 3 is capped at 2^2 = 4.
    final Function<Integer, Double> expBoundedTo4 = exp(2, 0, 2, 1);
    assertThat(expBoundedTo4.apply(0), is(1.0));
    assertThat(expBoundedTo4.apply(-1), is(1.0));
    assertThat(expBoundedTo4.apply(1), is(2.0));
    assertThat(expBoundedTo4.apply(2), is(4.0));
    assertThat(expBoundedTo4.apply(3), is(4.0));
  }

  @Test
  public void scaledExponentialFunction() {
    final Function<Integer, Double> expTimes10 = exp(2, 0, 2, 10);
    // A zero multiplier makes every result 0, whatever the exponent.
    final Function<Integer, Double> expTimesZero = exp(2, 0, 2, 0);
    assertThat(expTimes10.apply(0), is(10.0));
    assertThat(expTimes10.apply(-1), is(10.0));
    assertThat(expTimes10.apply(1), is(20.0));
    assertThat(expTimes10.apply(2), is(40.0));
    assertThat(expTimes10.apply(3), is(40.0));
    assertThat(expTimesZero.apply(3), is(0.0));
  }

  @Test
  public void scalingNegative() {
    assertThat(exp(2, 0, 2, -10).apply(0), is(-10.0));
    // With a negative base, input 0 gives (-2)^0 * -10 = -10 and input 1 gives -2 * -10 = 20.
    assertThat(exp(-2, 0, 2, -10).apply(0), is(-10.0));
    assertThat(exp(-2, 0, 2, -10).apply(1), is(20.0));
  }

  @Test
  public void dispersion() {
    // The dispersant is shared across all iterations, so its counter keeps rising. Java evaluates
    // the left argument first, so the counter read on the right reflects the call just made:
    // iteration 0 expects 4*1, iteration 1 expects 4*2, and so on.
    range(0, 1000).forEach(i -> {
      assertThat("Failed in iteration: " + i, dispersantExp(2, 0, 2, 1).apply(2), is(exp(2, 0, 2, dispersant.lastMultiplier()).apply(2)));
    });
  }

  @Test
  public void rangeDispersant() {
    final double value = 10.0;
    final List<Double> dispersedValues = new ArrayList<>();

    range(0, 10000).forEach(i -> {
      // Over 10000 draws, a RangeDispersant built with 0.5 and 1 must keep 10.0 within 5..10.
      Double dipersedValue = new RangeDispersant(0.5, 1).apply(value);
      assertThat("Failed in iteration" + i, dipersedValue, isBetween(5, 10));
      dispersedValues.add(dipersedValue);
    });

    // The anyOf wraps a single matcher, so it only requires that at least one draw differ from
    // 10.0.
    assertThat(dispersedValues, anyOf(hasItem(not(value))));
  }

  @Test
  public void roundedFunction() {
    // 2^0 * 1.5 = 1.5, and the test expects the wrapper to return 2 for it.
    final Function<Integer, Integer> roundingFunction = new Round(new BoundedExponentialFunction(2, 0, 2, 1.5));
    assertThat(roundingFunction.apply(0), is(2));
  }

  private Function<Integer, Double> exp(final double base, final int minExponent, final int maxExponent, final double multiplier) {
    return new BoundedExponentialFunction(base, minExponent, maxExponent, multiplier);
  }

  private Function<Integer, Double> dispersantExp(final double base, final int minExponent, final int maxExponent, final double multiplier) {
    return new BoundedExponentialFunction(base, minExponent, maxExponent, multiplier, dispersant);
  }

  /**
   * Both bounds are inclusive.
   */
  private Matcher<Double> isBetween(final double min, final double max) {
    return is(allOf(greaterThanOrEqualTo(min), lessThanOrEqualTo(max)));
  }

}
