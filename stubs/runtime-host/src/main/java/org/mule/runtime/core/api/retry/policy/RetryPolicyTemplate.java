// Stand-in for the runtime host's reconnection strategy: called members only.
package org.mule.runtime.core.api.retry.policy;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.Scheduler;

public interface RetryPolicyTemplate {

  boolean isEnabled();

  /**
   * Runs the attempt; while it fails and {@code shouldRetry} holds, schedules another attempt as the policy allows. When the
   * policy is exhausted the future fails with {@code errorFunction} applied to the last error.
   */
  <T> CompletableFuture<T> applyPolicy(Supplier<CompletableFuture<T>> futureSupplier,
                                       Predicate<Throwable> shouldRetry,
                                       Consumer<Throwable> onRetry,
                                       Consumer<Throwable> onExhausted,
                                       Function<Throwable, Throwable> errorFunction,
                                       Scheduler retryScheduler);
}
