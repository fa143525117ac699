package com.garletia.mule.runtime.module.boot.license.internal;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.mule.runtime.module.boot.api.MuleContainerLifecycleWrapper;
import org.mule.runtime.module.boot.internal.MuleContainerWrapperProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops the container with exit code {@value #INTERRUPTION_EXIT_CODE} once the interruption delay has passed after
 * {@link #interruptDeferred()}.
 */
public class MuleLicenseInterrupter extends TestingModeInterrupter {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleLicenseInterrupter.class);

  static final int INTERRUPTION_EXIT_CODE = -1;
  /**
   * One hour: 60 * 60 * 1000 ms.
   */
  private static final long DEFAULT_INTERRUPTION_DELAY = 60 * 60 * 1000L;

  /**
   * Static, so setInterruptionDelay affects every instance. It is read when interruptDeferred
   * schedules, so later changes leave an already scheduled stop where it is.
   */
  private static volatile long interruptionDelay = DEFAULT_INTERRUPTION_DELAY;

  private final MuleContainerLifecycleWrapper wrapper;
  private ScheduledExecutorService scheduler;
  private ScheduledFuture<?> interruption;

  private MuleLicenseInterrupter(MuleContainerLifecycleWrapper wrapper) {
    this.wrapper = wrapper;
  }

  /**
   * @param delay milliseconds from {@link #interruptDeferred()} to the stop.
   */
  public static void setInterruptionDelay(long delay) {
    interruptionDelay = delay;
  }

  /**
   * Makes testing mode stop the given wrapper.
   */
  public static void setInterrupterFor(MuleContainerLifecycleWrapper wrapper) {
    setInterrupter(new MuleLicenseInterrupter(wrapper));
  }

  public static TestingModeInterrupter forContainerWrapper() {
    return new MuleLicenseInterrupter((MuleContainerLifecycleWrapper) MuleContainerWrapperProvider.getMuleContainerWrapper());
  }

  @Override
  public synchronized void interruptDeferred() {
    // Only the first call schedules a stop, and the delay in force at that call stands.
    if (interruption != null) {
      return;
    }
    scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "mule-testing-mode-interrupter");
      // A daemon thread, so a pending stop does not by itself keep the JVM alive.
      thread.setDaemon(true);
      return thread;
    });
    LOGGER.warn("Running in testing mode without a valid license: the runtime stops in {} ms", interruptionDelay);
    interruption = scheduler.schedule(() -> {
      LOGGER.warn("Testing mode period is over, stopping the runtime");
      wrapper.stop(INTERRUPTION_EXIT_CODE);
    }, interruptionDelay, MILLISECONDS);
  }

  @Override
  public synchronized boolean isInterruptionScheduled() {
    return interruption != null;
  }

  @Override
  public synchronized void dispose() {
    if (scheduler != null) {
      // shutdownNow cancels the pending stop. Clearing interruption lets a later interruptDeferred
      // schedule a new one.
      scheduler.shutdownNow();
      scheduler = null;
      interruption = null;
    }
  }
}
