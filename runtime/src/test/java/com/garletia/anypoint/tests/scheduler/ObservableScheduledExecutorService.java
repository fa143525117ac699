package com.garletia.anypoint.tests.scheduler;

import com.garletia.anypoint.tests.scheduler.observer.ExecutorObserver;
import com.garletia.anypoint.tests.scheduler.observer.ScheduledTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An executor that runs nothing by itself: each task handed to it, and its shutdown, are told to the observers in
 * their order (one may keep the tasks, another run them), so a test drives time.
 */
public class ObservableScheduledExecutorService extends AbstractExecutorService implements ScheduledExecutorService {

  private final List<ExecutorObserver> observers;
  private volatile boolean shutdown;

  public ObservableScheduledExecutorService(ExecutorObserver... observers) {
    // Observers are called in this order, so a recorder placed before a runner records a task
    // before it runs.
    this.observers = Arrays.asList(observers);
  }

  @Override
  public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    return observe(command, delay, 0, unit);
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    // The callable is wrapped so observers see a Runnable; the returned future never yields its
    // result.
    return observe(new FutureTask<>(callable), delay, 0, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
    // Fixed rate and fixed delay reach the observers alike: both travel as the period, and the
    // observers cannot tell them apart.
    return observe(command, initialDelay, period, unit);
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
    return observe(command, initialDelay, delay, unit);
  }

  @Override
  public void execute(Runnable command) {
    // A task with no delay; submit and invokeAll from AbstractExecutorService also arrive here.
    observe(command, 0, 0, TimeUnit.MILLISECONDS);
  }

  @Override
  public void shutdown() {
    shutdown = true;
    observers.forEach(ExecutorObserver::shutdown);
  }

  @Override
  public List<Runnable> shutdownNow() {
    // Nothing is queued here, so there is never a pending task to hand back.
    shutdown();
    return Collections.emptyList();
  }

  @Override
  public boolean isShutdown() {
    return shutdown;
  }

  @Override
  public boolean isTerminated() {
    return shutdown;
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) {
    return shutdown;
  }

  private <V> ScheduledFuture<V> observe(Runnable command, long delay, long period, TimeUnit unit) {
    ScheduledTask task = new ScheduledTask(command, delay, period, unit);
    observers.forEach(observer -> observer.scheduled(task));
    // The future keeps the delay in whole milliseconds: 1500 microseconds become 1.
    return new ObservedFuture<>(unit.toMillis(delay));
  }

  /**
   * The future of an observed task: the executor does not know when or whether it runs.
   */
  private static class ObservedFuture<V> implements ScheduledFuture<V> {

    private final long delayMillis;
    private volatile boolean cancelled;

    ObservedFuture(long delayMillis) {
      this.delayMillis = delayMillis;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
      return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      // Cancelling only sets a flag; an observer that kept the task still holds it and may run it.
      cancelled = true;
      return true;
    }

    @Override
    public boolean isCancelled() {
      return cancelled;
    }

    @Override
    public boolean isDone() {
      // A task is done here only once cancelled; running it does not make it so.
      return cancelled;
    }

    @Override
    public V get() {
      // No result is ever kept, whether the task ran or not.
      throw new UnsupportedOperationException("An observed task has no result");
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
      return get();
    }
  }
}
