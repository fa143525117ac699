/*
 * Wraps a BackoffRunnable and, after each run, tells one ReschedulingObserver how the next run
 * should be scheduled. Unstable and error outcomes both use the inner state's delay, while any
 * other outcome uses the configured frequency for both values.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.runnable;

import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.observer.ReschedulingObserver;

/**
 * Marks a {@link BackoffRunnable} as reschedulable.
 */
public class Reschedulable implements Runnable {

    private final BackoffRunnable innerRunnable;
    private final SchedulingConfiguration configuration;
    private final ReschedulingObserver reschedulingObserver;

    public Reschedulable(BackoffRunnable runnable,
                         SchedulingConfiguration configuration,
                         ReschedulingObserver reschedulingObserver) {
        this.innerRunnable = runnable;
        this.configuration = configuration;
        this.reschedulingObserver = reschedulingObserver;
    }

    @Override
    public void run() {
        // Updates the inner state first so the closures below attach to the outcome of this run.
        innerRunnable.run();

        innerRunnable
                .ifUnstable(() -> reschedulingObserver.reschedule(innerRunnable, backoffConfiguration()))
                .ifError(() -> reschedulingObserver.reschedule(innerRunnable, backoffConfiguration()))
                .otherwise(() -> reschedulingObserver.reschedule(innerRunnable, regularConfiguration()))
                .go();
    }

    private SchedulingConfiguration backoffConfiguration() {
        return SchedulingConfiguration.configuration(innerRunnable.delay(), configuration.frequency());
    }

    /**
     * Example: with a configured frequency of one minute, both values passed are one minute and
     * the backoff delay plays no part.
     */
    private SchedulingConfiguration regularConfiguration() {
        return SchedulingConfiguration.configuration(configuration.frequency(), configuration.frequency());
    }
}
