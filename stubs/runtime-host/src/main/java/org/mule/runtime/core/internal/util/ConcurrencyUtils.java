// Stand-in for the runtime host's future helpers: called members only.
package org.mule.runtime.core.internal.util;

import java.util.concurrent.CompletableFuture;

public class ConcurrencyUtils {

  public static <T> CompletableFuture<T> exceptionallyCompleted(Throwable t) {
    CompletableFuture<T> future = new CompletableFuture<>();
    future.completeExceptionally(t);
    return future;
  }
}
