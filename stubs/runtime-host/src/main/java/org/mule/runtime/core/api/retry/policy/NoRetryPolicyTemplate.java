// Stand-in for the runtime host's reconnection strategy that never retries: called members only.
package org.mule.runtime.core.api.retry.policy;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.Scheduler;

public class NoRetryPolicyTemplate implements RetryPolicyTemplate {

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public <T> CompletableFuture<T> applyPolicy(Supplier<CompletableFuture<T>> futureSupplier, Predicate<Throwable> shouldRetry,
                                              Consumer<Throwable> onRetry, Consumer<Throwable> onExhausted,
                                              Function<Throwable, Throwable> errorFunction, Scheduler retryScheduler) {
    CompletableFuture<T> result = new CompletableFuture<>();
    futureSupplier.get().whenComplete((value, error) -> {
      if (error == null) {
        result.complete(value);
      } else {
        onExhausted.accept(error);
        result.completeExceptionally(errorFunction.apply(error));
      }
    });
    return result;
  }
}
