/*
 * Holds a half-open span of iteration numbers with an optional status code. Asking for the status
 * of a range built without one fails the running test.
 */
package com.garletia.mule.runtime.gw.backoff.engine;

import static junit.framework.TestCase.fail;

import java.util.function.Supplier;

public class Range {

  private final int from;
  private final int to;
  private final Supplier<Integer> statusCodeClosure;

  public Range(final int from, final int to) {
    this(from, to, null);
  }

  public Range(final int from, final int to, final Integer statusCode) {
    this.from = from;
    this.to = to;
    if (statusCode != null) {
      this.statusCodeClosure = () -> statusCode;
    } else {
      statusCodeClosure = () -> {
        fail("Status code was requested but has not been set.");
        return 0;
      };
    }
  }

  public boolean contains(final int i) {
    // The extra from == i check keeps from included even when to <= from, so Range(3, 3) still
    // contains 3.
    return from <= i && i < to || from == i;
  }

  public int from() {
    return from;
  }

  public Integer statusCode() {
    return statusCodeClosure.get();
  }

  @Override
  public String toString() {
    return "Range{" +
        "from=" + from +
        ", to=" + to +
        '}';
  }

}
