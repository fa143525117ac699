package com.garletia.mule.runtime.module.boot.license.interrupt;

import com.garletia.mule.runtime.module.boot.license.internal.MuleLicenseInterrupter;

/**
 * In testing mode (system property {@value #TESTING_MODE_PROPERTY_NAME} set to true) the runtime may run without a
 * valid license: the interrupter then schedules a stop of the runtime after a delay.
 */
public abstract class TestingModeInterrupter {

  public static final String TESTING_MODE_PROPERTY_NAME = "mule.testingMode";

  private static volatile TestingModeInterrupter interrupter;

  public static boolean isTestingMode() {
    // Boolean.getBoolean is true only when the system property is "true", ignoring case. An unset
    // property means false.
    return Boolean.getBoolean(TESTING_MODE_PROPERTY_NAME);
  }

  /**
   * @return the interrupter set last, or one that stops the container wrapper of this process.
   */
  public static TestingModeInterrupter getInterrupter() {
    // Double-checked creation on the volatile field, so concurrent first callers share one
    // interrupter. setInterrupter replaces it without taking this lock.
    if (interrupter == null) {
      synchronized (TestingModeInterrupter.class) {
        if (interrupter == null) {
          interrupter = MuleLicenseInterrupter.forContainerWrapper();
        }
      }
    }
    return interrupter;
  }

  protected static void setInterrupter(TestingModeInterrupter testingModeInterrupter) {
    interrupter = testingModeInterrupter;
  }

  /**
   * Schedules the stop of the runtime; once scheduled, later calls change nothing.
   */
  public abstract void interruptDeferred();

  public abstract boolean isInterruptionScheduled();

  /**
   * Cancels a scheduled stop.
   */
  public abstract void dispose();
}
