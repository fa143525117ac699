/*
 * Called after each run of a reschedulable BackoffRunnable with the scheduling configuration the
 * next run should use; it returns an observer for chaining.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.observer;

import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;

/**
 * Allows clients to observe {@link BackoffRunnable} rescheduling transitions.
 *
 */
public interface ReschedulingObserver {

    ReschedulingObserver reschedule(BackoffRunnable backoffRunnable, SchedulingConfiguration configuration);
}
