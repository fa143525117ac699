/*
 * Wraps a BackoffRunnable so that, after each run, every observer in the fast-recovery
 * configuration learns the outcome. Running the inner runnable first updates its state; the
 * closures are then registered on that new state and go() dispatches them. Unstable and stable
 * outcomes are reported with a freshly built configuration, while an error outcome is reported as
 * an abort without one.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.runnable;

import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.FastRecoveryConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;

/**
 * Fast recovers a {@link BackoffRunnable}.
 */
public class FastRecovery implements Runnable {

    private final BackoffRunnable innerRunnable;
    private final FastRecoveryConfiguration configuration;

    public FastRecovery(BackoffRunnable runnable,
                        FastRecoveryConfiguration configuration) {
        this.innerRunnable = runnable;
        this.configuration = configuration;
    }

    @Override
    public void run() {
        // Must run before the closures are registered, because they attach to the state this run
        // produces.
        innerRunnable.run();

        innerRunnable
                .ifUnstable(() -> configuration.observers().forEach(recoveryObserver ->
                                                                            recoveryObserver.fastRecoveryUnstable(innerRunnable,
                                                                                                                  backoffConfiguration())
                ))
                .ifError(() -> configuration.observers().forEach(recoveryObserver -> recoveryObserver.fastRecoveryAbort(innerRunnable)))
                .otherwise(() -> configuration.observers().forEach(recoveryObserver ->
                                                                           recoveryObserver.fastRecoveryStable(innerRunnable,
                                                                                                               backoffConfiguration())))
                .go();
    }

    /**
     * Pairs the inner runnable's current state delay with the configured frequency and keeps the
     * same observer list.
     */
    private FastRecoveryConfiguration backoffConfiguration() {
        return new FastRecoveryConfiguration(SchedulingConfiguration.configuration(innerRunnable.delay(), configuration.frequency()),
                                             configuration.observers());
    }
}
