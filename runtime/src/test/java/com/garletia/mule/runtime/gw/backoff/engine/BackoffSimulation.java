/*
 * Computes, for tests, the delay expected at each polling iteration, given ranges of iterations
 * that fail. Callers chain off(...) and optionally disabled(), then call simulate(n), which fills
 * a map from iteration to Period. delay and statusCode read from that map afterwards. Failing
 * iterations climb through the configured backoff steps. After a failure the steps walk back down
 * through the backon function, and at zero the plain frequency is used.
 */
package com.garletia.mule.runtime.gw.backoff.engine;

import static com.garletia.mule.runtime.gw.api.time.period.Period.seconds;
import static java.lang.Math.max;
import static java.lang.Math.min;

import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BackoffSimulation {

  private final Period delay;
  private final Period frequency;
  private final BackoffConfiguration configuration;
  private final List<Range> offRanges;
  private boolean disabled;
  private Map<Integer, Period> sequence;

  public BackoffSimulation(final Period delay, final Period frequency, final BackoffConfiguration configuration) {
    this.delay = delay;
    this.frequency = frequency;
    this.configuration = configuration;
    this.offRanges = new LinkedList<>();
    this.sequence = new HashMap<>();
    this.disabled = false;
  }

  public BackoffSimulation disabled() {
    this.disabled = true;
    return this;
  }

  public BackoffSimulation off(final int from, final int to) {
    this.offRanges.add(new Range(from, to));
    return this;
  }

  public BackoffSimulation off(final int from, final int to, final int statusCode) {
    this.offRanges.add(new Range(from, to, statusCode));
    return this;
  }

  public BackoffSimulation simulate(final int lastIteration) {
    // Works on a copy so that consumed ranges stay in offRanges, where failingRanges and
    // statusCode still find them.
    final List<Range> offRangesToSimulate = new LinkedList<>(offRanges);
    Range firstBackingOffRange = firstBackingOffRange(offRangesToSimulate);

    boolean backingOn = false;
    int step = 0;
    // Iteration 0 always uses the initial delay.
    sequence.put(0, delay);
    for (int i = 1; i < lastIteration; i++) {
      if (firstBackingOffRange != null && i >= firstBackingOffRange.from()) {
        if (firstBackingOffRange.contains(i)) {
          // Entering a failure from steady state, or while already backing off, raises the step by
          // one, capped at backoffSteps. Right after a backon iteration the step is kept instead.
          step = backingOn ? min(step, configuration.backoffSteps()) : min(step + 1, configuration.backoffSteps());
          backingOn = false;
          sequence.put(i, backoff(step));
        } else {
          // This range has already passed, so drop it and rerun the same iteration against the
          // next range; that is why i is decremented.
          offRangesToSimulate.remove(0);
          firstBackingOffRange = firstBackingOffRange(offRangesToSimulate);
          i--;
        }
      } else {
        // Outside failures the step drops by one, capped at backonSteps and floored at 0. For
        // example, step 3 with backonSteps 5 gives backon(2).
        step = max(min(step - 1, configuration.backonSteps()), 0);
        if (step == 0) {
          sequence.put(i, frequency);
          backingOn = false;
        } else {
          sequence.put(i, backon(step));
          backingOn = true;
        }
      }
    }
    return this;
  }

  public List<Range> failingRanges() {
    return offRanges;
  }

  public long delay(final int ithIteration) {
    return sequence.get(ithIteration).inMillis();
  }

  public int statusCode(final int ithIteration, final int okStatus) {
    // Falls back to a Range carrying okStatus when no failing range contains the iteration. A
    // containing range built without a status code fails the test.
    return failingRanges().stream().filter(range -> range.contains(ithIteration)).findFirst().orElse(new Range(0, 0, okStatus)).statusCode();
  }

  private Period backoff(final int step) {
    // When disabled, steps still change but every delay stays at the frequency.
    return disabled ? frequency : seconds(configuration.backoff().apply(step));
  }

  private Period backon(final int step) {
    return disabled ? frequency : seconds(configuration.backon().apply(step));
  }

  private Range firstBackingOffRange(final List<Range> offRangesToSimulate) {
    return offRangesToSimulate.size() > 0 ? offRangesToSimulate.get(0) : null;
  }

}
