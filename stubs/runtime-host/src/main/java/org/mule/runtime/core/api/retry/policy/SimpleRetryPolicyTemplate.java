// Stand-in for the runtime host's reconnection strategy with a fixed frequency and count: called members only.
package org.mule.runtime.core.api.retry.policy;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.Scheduler;

public class SimpleRetryPolicyTemplate implements RetryPolicyTemplate {

  private final long frequency;
  private final int count;

  public SimpleRetryPolicyTemplate(long frequency, int count) {
    this.frequency = frequency;
    this.count = count;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public <T> CompletableFuture<T> applyPolicy(Supplier<CompletableFuture<T>> futureSupplier, Predicate<Throwable> shouldRetry,
                                              Consumer<Throwable> onRetry, Consumer<Throwable> onExhausted,
                                              Function<Throwable, Throwable> errorFunction, Scheduler retryScheduler) {
    CompletableFuture<T> result = new CompletableFuture<>();
    attempt(futureSupplier, shouldRetry, onRetry, onExhausted, errorFunction, retryScheduler, result, 0);
    return result;
  }

  private <T> void attempt(Supplier<CompletableFuture<T>> futureSupplier, Predicate<Throwable> shouldRetry,
                           Consumer<Throwable> onRetry, Consumer<Throwable> onExhausted,
                           Function<Throwable, Throwable> errorFunction, Scheduler scheduler, CompletableFuture<T> result,
                           int retries) {
    futureSupplier.get().whenComplete((value, error) -> {
      if (error == null) {
        result.complete(value);
      } else if (retries < count && shouldRetry.test(error)) {
        onRetry.accept(error);
        scheduler.schedule(() -> attempt(futureSupplier, shouldRetry, onRetry, onExhausted, errorFunction, scheduler, result,
                                         retries + 1),
                           frequency, MILLISECONDS);
      } else {
        onExhausted.accept(error);
        result.completeExceptionally(errorFunction.apply(error));
      }
    });
  }
}
