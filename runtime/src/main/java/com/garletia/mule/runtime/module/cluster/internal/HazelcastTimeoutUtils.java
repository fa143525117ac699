package com.garletia.mule.runtime.module.cluster.internal;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

public class HazelcastTimeoutUtils {

  // maximum duration of each partial execution of a closure
  private static final long PARTIAL_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(1);

  private HazelcastTimeoutUtils() {}

  /**
   * Executes a closure with a timeout by splitting the initial time requested in smaller intervals. The closure is executed
   * again until the {@code breakCondition} is met or the timeout elapses.
   *
   * @param timeoutMillis timeout in milliseconds
   * @param closure the code to execute
   * @param breakCondition checks if the result is the desired one to stop executing the closure again.
   * @return the result of the {@code closure}
   *
   * @throws InterruptedException if the current thread is interrupted
   */
  public static <T> T executeWithTimeoutIntervals(long timeoutMillis, Function<Long, T> closure,
                                                  Predicate<T> breakCondition)
      throws InterruptedException {
    T result = null;
    // Timeouts under one second run the closure once with the full timeout and ignore
    // breakCondition, so a null or unwanted result is returned as is.
    if (timeoutMillis < PARTIAL_TIMEOUT_MILLIS) {
      result = execute(closure, timeoutMillis);
    } else {
      final long startTime = System.currentTimeMillis();
      final long endTime = startTime + timeoutMillis;
      long remainingMillis = endTime - startTime;

      // A null result is treated as "not done" regardless of breakCondition, so the predicate
      // never sees null.
      while (remainingMillis > 0 && (result == null || !breakCondition.test(result))) {
        // Checked between slices so an interrupt stops retrying even when the closure itself
        // swallows it.
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException();
        }
        // Each slice is at most one second; e.g. 2500 ms gives slices of about 1000, 1000 and 500
        // ms, with time spent in the closure deducted.
        final long partialTimeout = remainingMillis > PARTIAL_TIMEOUT_MILLIS ? PARTIAL_TIMEOUT_MILLIS : remainingMillis;
        result = execute(closure, partialTimeout);
        remainingMillis = endTime - System.currentTimeMillis();
      }
    }
    // When time runs out this is the last result obtained, which may not satisfy breakCondition.
    return result;
  }

  /**
   * Executes the closure with the given timeout. If the thrown exception is caused by an {@link InterruptedException}, that
   * cause is thrown, otherwise the same exception received is thrown.
   *
   * @param closure the closure to execute.
   * @param timeout the timeout.
   * @param <T> The type of the returned object.
   * @return The result of the closure.
   * @throws InterruptedException if the closure failed because of an interruption
   */
  protected static <T> T execute(Function<Long, T> closure, final long timeout) throws InterruptedException {
    try {
      return closure.apply(timeout);
    } catch (Exception e) {
      // Only a direct cause is unwrapped; an InterruptedException nested deeper is rethrown inside
      // its wrapper.
      if (e.getCause() instanceof InterruptedException) {
        throw (InterruptedException) e.getCause();
      }
      throw e;
    }
  }
}
