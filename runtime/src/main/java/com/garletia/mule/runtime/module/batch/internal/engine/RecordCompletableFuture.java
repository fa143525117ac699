/*
 * Keeps a consumer count and exposes its completion through the CompletableFuture API. Every
 * method overridden here forwards to effectiveFuture, which is either the internal consumer future
 * alone or the allOf of that future and a dependant future given by the caller. The count starts
 * at one; incrementConsumers and decrementConsumers move it, and the first drop below one
 * completes the consumer future. Each increment needs one matching decrement: an extra decrement
 * completes too early, and a missing one leaves it incomplete.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import com.garletia.mule.runtime.module.batch.api.record.RecordCompletionTracker;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.mule.runtime.api.util.Preconditions;

public class RecordCompletableFuture extends CompletableFuture<Void> implements RecordCompletionTracker {

  /**
   * The future that every overridden method reads and completes; this object's own inherited
   * completion state is used only by methods not overridden here.
   */
  private final CompletableFuture<Void> effectiveFuture;
  /**
   * Completed only by decrementConsumers or, in the no-argument constructor where it is also
   * effectiveFuture, by the forwarding complete methods.
   */
  private final CompletableFuture<Void> consumersFuture = new CompletableFuture<>();
  /**
   * Starts at one, so the creator counts as a consumer, and a new instance is not done until at
   * least one decrement.
   */
  private final AtomicInteger clientCount = new AtomicInteger(1);

  /**
   * With no dependant future, done means only that the consumer count has dropped below one.
   */
  public RecordCompletableFuture() {
    effectiveFuture = consumersFuture;
  }

  public RecordCompletableFuture(CompletableFuture<Void> dependantCallback) {
    Preconditions.checkArgument(dependantCallback != null, "dependantCallback cannot be null");
    // allOf completes only when both futures are done, so finishing all consumers is not enough
    // while the dependant future is pending. If the dependant future fails, the aggregate
    // completes exceptionally.
    effectiveFuture = CompletableFuture.allOf(consumersFuture, dependantCallback);
  }

  @Override
  public void incrementConsumers() {
    // Raising the count after the consumer future has completed does not undo that completion.
    clientCount.addAndGet(1);
  }

  @Override
  public void decrementConsumers() {
    // Completes once the consumer count drops below 1
    if (clientCount.addAndGet(-1) < 1) {
      // Trace: start 1, increment to 2, decrement to 1 (nothing), decrement to 0 (completes).
      // Later decrements go to -1 and so on, and they call complete again, which has no effect on
      // an already completed future. The atomic update means each decrement sees a distinct value,
      // even under concurrent calls.
      consumersFuture.complete(null);
    }
  }

  @Override
  public boolean isDone() {
    // Reports the state of effectiveFuture, so with a dependant future this stays false until both
    // parts finish.
    return effectiveFuture.isDone();
  }

  @Override
  public Void get() throws InterruptedException, ExecutionException {
    // Blocks on effectiveFuture, so a failure of the dependant future surfaces here as an
    // ExecutionException.
    return effectiveFuture.get();
  }

  @Override
  public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    return effectiveFuture.get(timeout, unit);
  }

  @Override
  public Void join() {
    return effectiveFuture.join();
  }

  @Override
  public Void getNow(Void valueIfAbsent) {
    return effectiveFuture.getNow(valueIfAbsent);
  }

  @Override
  public boolean complete(Void value) {
    // Completes effectiveFuture directly, without touching the count. In the no-argument form this
    // is the consumer future itself. With a dependant future, only the allOf aggregate is
    // completed, and the consumer future and the dependant stay as they were.
    return effectiveFuture.complete(value);
  }

  @Override
  public boolean completeExceptionally(Throwable ex) {
    // As with complete, this fails effectiveFuture directly and bypasses the consumer count.
    return effectiveFuture.completeExceptionally(ex);
  }

  @Override
  public <U> CompletableFuture<U> thenApply(Function<? super Void, ? extends U> fn) {
    // This chaining method and those that follow attach stages to effectiveFuture and return new
    // futures from it, so dependent actions run when the counted and dependant completion occurs.
    return effectiveFuture.thenApply(fn);
  }

  @Override
  public <U> CompletableFuture<U> thenApplyAsync(Function<? super Void, ? extends U> fn) {
    return effectiveFuture.thenApplyAsync(fn);
  }

  @Override
  public <U> CompletableFuture<U> thenApplyAsync(Function<? super Void, ? extends U> fn, Executor executor) {
    return effectiveFuture.thenApplyAsync(fn, executor);
  }

  @Override
  public CompletableFuture<Void> thenAccept(Consumer<? super Void> action) {
    return effectiveFuture.thenAccept(action);
  }

  @Override
  public CompletableFuture<Void> thenAcceptAsync(Consumer<? super Void> action) {
    return effectiveFuture.thenAcceptAsync(action);
  }

  @Override
  public CompletableFuture<Void> thenAcceptAsync(Consumer<? super Void> action, Executor executor) {
    return effectiveFuture.thenAcceptAsync(action, executor);
  }

  @Override
  public CompletableFuture<Void> thenRun(Runnable action) {
    return effectiveFuture.thenRun(action);
  }

  @Override
  public CompletableFuture<Void> thenRunAsync(Runnable action) {
    return effectiveFuture.thenRunAsync(action);
  }

  @Override
  public CompletableFuture<Void> thenRunAsync(Runnable action, Executor executor) {
    return effectiveFuture.thenRunAsync(action, executor);
  }

  @Override
  public <U, V> CompletableFuture<V> thenCombine(CompletionStage<? extends U> other,
                                                 BiFunction<? super Void, ? super U, ? extends V> fn) {
    return effectiveFuture.thenCombine(other, fn);
  }

  @Override
  public <U, V> CompletableFuture<V> thenCombineAsync(CompletionStage<? extends U> other,
                                                      BiFunction<? super Void, ? super U, ? extends V> fn) {
    return effectiveFuture.thenCombineAsync(other, fn);
  }

  @Override
  public <U, V> CompletableFuture<V> thenCombineAsync(CompletionStage<? extends U> other,
                                                      BiFunction<? super Void, ? super U, ? extends V> fn, Executor executor) {
    return effectiveFuture.thenCombineAsync(other, fn, executor);
  }

  @Override
  public <U> CompletableFuture<Void> thenAcceptBoth(CompletionStage<? extends U> other,
                                                    BiConsumer<? super Void, ? super U> action) {
    return effectiveFuture.thenAcceptBoth(other, action);
  }

  @Override
  public <U> CompletableFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other,
                                                         BiConsumer<? super Void, ? super U> action) {
    return effectiveFuture.thenAcceptBothAsync(other, action);
  }

  @Override
  public <U> CompletableFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other,
                                                         BiConsumer<? super Void, ? super U> action, Executor executor) {
    return effectiveFuture.thenAcceptBothAsync(other, action, executor);
  }

  @Override
  public CompletableFuture<Void> runAfterBoth(CompletionStage<?> other, Runnable action) {
    return effectiveFuture.runAfterBoth(other, action);
  }

  @Override
  public CompletableFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action) {
    return effectiveFuture.runAfterBothAsync(other, action);
  }

  @Override
  public CompletableFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action, Executor executor) {
    return effectiveFuture.runAfterBothAsync(other, action, executor);
  }

  @Override
  public <U> CompletableFuture<U> applyToEither(CompletionStage<? extends Void> other, Function<? super Void, U> fn) {
    return effectiveFuture.applyToEither(other, fn);
  }

  @Override
  public <U> CompletableFuture<U> applyToEitherAsync(CompletionStage<? extends Void> other, Function<? super Void, U> fn) {
    return effectiveFuture.applyToEitherAsync(other, fn);
  }

  @Override
  public <U> CompletableFuture<U> applyToEitherAsync(CompletionStage<? extends Void> other, Function<? super Void, U> fn,
                                                     Executor executor) {
    return effectiveFuture.applyToEitherAsync(other, fn, executor);
  }

  @Override
  public CompletableFuture<Void> acceptEither(CompletionStage<? extends Void> other, Consumer<? super Void> action) {
    return effectiveFuture.acceptEither(other, action);
  }

  @Override
  public CompletableFuture<Void> acceptEitherAsync(CompletionStage<? extends Void> other, Consumer<? super Void> action) {
    return effectiveFuture.acceptEitherAsync(other, action);
  }

  @Override
  public CompletableFuture<Void> acceptEitherAsync(CompletionStage<? extends Void> other, Consumer<? super Void> action,
                                                   Executor executor) {
    return effectiveFuture.acceptEitherAsync(other, action, executor);
  }

  @Override
  public CompletableFuture<Void> runAfterEither(CompletionStage<?> other, Runnable action) {
    return effectiveFuture.runAfterEither(other, action);
  }

  @Override
  public CompletableFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action) {
    return effectiveFuture.runAfterEitherAsync(other, action);
  }

  @Override
  public CompletableFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action, Executor executor) {
    return effectiveFuture.runAfterEitherAsync(other, action, executor);
  }

  @Override
  public <U> CompletableFuture<U> thenCompose(Function<? super Void, ? extends CompletionStage<U>> fn) {
    return effectiveFuture.thenCompose(fn);
  }

  @Override
  public <U> CompletableFuture<U> thenComposeAsync(Function<? super Void, ? extends CompletionStage<U>> fn) {
    return effectiveFuture.thenComposeAsync(fn);
  }

  @Override
  public <U> CompletableFuture<U> thenComposeAsync(Function<? super Void, ? extends CompletionStage<U>> fn, Executor executor) {
    return effectiveFuture.thenComposeAsync(fn, executor);
  }

  @Override
  public CompletableFuture<Void> whenComplete(BiConsumer<? super Void, ? super Throwable> action) {
    // Runs on both normal and exceptional completion of effectiveFuture, including a failed
    // dependant future.
    return effectiveFuture.whenComplete(action);
  }

  @Override
  public CompletableFuture<Void> whenCompleteAsync(BiConsumer<? super Void, ? super Throwable> action) {
    return effectiveFuture.whenCompleteAsync(action);
  }

  @Override
  public CompletableFuture<Void> whenCompleteAsync(BiConsumer<? super Void, ? super Throwable> action, Executor executor) {
    return effectiveFuture.whenCompleteAsync(action, executor);
  }

  @Override
  public <U> CompletableFuture<U> handle(BiFunction<? super Void, Throwable, ? extends U> fn) {
    return effectiveFuture.handle(fn);
  }

  @Override
  public <U> CompletableFuture<U> handleAsync(BiFunction<? super Void, Throwable, ? extends U> fn) {
    return effectiveFuture.handleAsync(fn);
  }

  @Override
  public <U> CompletableFuture<U> handleAsync(BiFunction<? super Void, Throwable, ? extends U> fn, Executor executor) {
    return effectiveFuture.handleAsync(fn, executor);
  }

  @Override
  public CompletableFuture<Void> toCompletableFuture() {
    // CompletableFuture returns itself here, so callers receive effectiveFuture and not this
    // wrapper. Completing or cancelling the returned future acts on that inner future.
    return effectiveFuture.toCompletableFuture();
  }

  @Override
  public CompletableFuture<Void> exceptionally(Function<Throwable, ? extends Void> fn) {
    return effectiveFuture.exceptionally(fn);
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    // Cancels effectiveFuture only. The count is left as it is, and so is the dependant future
    // passed to the constructor.
    return effectiveFuture.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return effectiveFuture.isCancelled();
  }

  @Override
  public boolean isCompletedExceptionally() {
    return effectiveFuture.isCompletedExceptionally();
  }

  @Override
  public void obtrudeValue(Void value) {
    // Forces the value of effectiveFuture even after completion, overriding the count-driven
    // outcome.
    effectiveFuture.obtrudeValue(value);
  }

  @Override
  public void obtrudeException(Throwable ex) {
    effectiveFuture.obtrudeException(ex);
  }

  @Override
  public int getNumberOfDependents() {
    // Counts stages waiting on effectiveFuture, not on this object's inherited state.
    return effectiveFuture.getNumberOfDependents();
  }

  @Override
  public String toString() {
    // Shows the completion state of effectiveFuture, which matches what isDone and get report.
    return effectiveFuture.toString();
  }
}
