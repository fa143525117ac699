package com.garletia.anypoint.tests.scheduler.observer;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A task handed to the executor: the runnable, its delay and period (0 for a one-shot task) and their unit. Two
 * tasks are equal when they run the same work at the same times: a scheduler's wrapper of a runnable (one holding
 * it as its inner runnable) stands for that runnable.
 */
public class ScheduledTask {

  private final Runnable runnable;
  private final long delay;
  private final long period;
  private final TimeUnit unit;

  public ScheduledTask(Runnable runnable, long delay, long period, TimeUnit unit) {
    this.runnable = runnable;
    this.delay = delay;
    this.period = period;
    this.unit = unit;
  }

  public Runnable runnable() {
    return runnable;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ScheduledTask)) {
      return false;
    }
    ScheduledTask that = (ScheduledTask) o;
    // Delay and period are compared in milliseconds, so 1 second equals 1000 milliseconds; the
    // work is compared by identity.
    return unit.toMillis(delay) == that.unit.toMillis(that.delay) && unit.toMillis(period) == that.unit.toMillis(that.period)
        && work(runnable) == work(that.runnable);
  }

  @Override
  public int hashCode() {
    // The same three parts that equals compares, with the identity hash for the work.
    return Objects.hash(unit.toMillis(delay), unit.toMillis(period), System.identityHashCode(work(runnable)));
  }

  @Override
  public String toString() {
    return "ScheduledTask{" + work(runnable) + ", delay=" + delay + ", period=" + period + " " + unit + "}";
  }

  private static Object work(Runnable runnable) {
    try {
      // Only the runnable's own class is searched: a field declared in a superclass is not found,
      // and the runnable then stands for itself.
      Field inner = runnable.getClass().getDeclaredField("innerRunnable");
      inner.setAccessible(true);
      return inner.get(runnable);
    } catch (NoSuchFieldException e) {
      return runnable;
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
