/*
 * Queues runnables per key and schedules at most one per key at a time on a lazily created
 * single-thread backoff scheduler. scheduleRetry appends to the key's list and schedules only when
 * the new entry is the list's sole element; the scheduled entry is wrapped in a RetrierRunnable
 * and the retrier passes itself to the scheduler, handling outcomes as a FastRecoveryObserver. On
 * a stable or aborted outcome the finished runnable is removed and the next one for that key is
 * scheduled, or, once no key has anything left, the scheduler is disposed and the map cleared.
 * Queue changes run under one lock.
 */
package com.garletia.mule.runtime.gw.retry;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.FastRecoveryConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.observer.FastRecoveryObserver;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.retry.barrier.BackoffRetrierBarrier;
import com.garletia.mule.runtime.gw.retry.barrier.BackoffWhileRetryFails;
import com.garletia.mule.runtime.gw.retry.barrier.BackoffWhilstAlone;
import com.garletia.mule.runtime.gw.retry.exception.RunnableRetrierException;
import com.garletia.mule.runtime.gw.retry.runnable.RetrierRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import com.garletia.mule.runtime.gw.util.NamedThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link RunnableRetrier} implementation using {@link BackoffRunnable}s.
 *
 * @param <T> The unique identifier for a collection of runnables that must not be run at the same time. Only one might
 *            run with the same key at the same time.
 *
 */
public class BackoffRunnableRetrier<T> implements RunnableRetrier<T>, FastRecoveryObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackoffRunnableRetrier.class);
    /**
     * Must be a fast-recovery configuration; the constructor rejects any other.
     */
    private final BackoffConfiguration configuration;
    private final BackoffSchedulerFactory schedulerFactory;
    /**
     * Used for every scheduling, both the first for a key and each queued runnable promoted later.
     */
    private final SchedulingConfiguration initialSchedulingConfiguration;


    /**
     * Guards the runnables map and the scheduler reference, which scheduleRetry and the observer
     * callbacks both change.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Per-key FIFO queue whose head is the runnable currently scheduled, with later entries
     * waiting behind it. Keys with empty lists stay until dispose clears the map.
     */
    private final Map<T, List<Runnable>> runnables = new HashMap<>();
    private final String threadName;

    /**
     * Shared by every key; backoffRunnable re-initialises it with the key before each wrapping.
     */
    private BackoffRetrierBarrier barrier;
    /**
     * Null until the first scheduleRetry and again after dispose, so a later call creates a fresh
     * one.
     */
    private BackoffScheduler scheduler;

    private BackoffRunnableRetrier(String threadName,
                                   BackoffConfiguration configuration,
                                   BackoffSchedulerFactory schedulerFactory,
                                   BackoffRetrierBarrier barrier,
                                   SchedulingConfiguration initialSchedulingConfiguration) {
        this.barrier = barrier;
        this.threadName = threadName;
        this.configuration = configuration;
        this.schedulerFactory = schedulerFactory;
        this.initialSchedulingConfiguration = initialSchedulingConfiguration;
        // Fails construction with RunnableRetrierException unless the configuration is fast
        // recovery.
        checkFastRecovery(this.configuration);
    }

    @Override
    public RunnableRetrier<T> scheduleRetry(T key, Runnable runnable) {

        atomically(() -> {
            // Created lazily so a retrier that never schedules, or has been disposed, holds no
            // thread.
            createScheduler();

            add(key, runnable);

            try {
                // Example: the first call for key "a" makes its list size 1 and schedules it; a
                // second call while the first is still listed makes it size 2 and only queues it.
                if (thereIsOnlyARunnable(key)) {
                    schedule(key, runnable);
                } else {
                    LOGGER.trace("There is a runnable running for key {}. Runnable {} will be queued.", key, runnable.hashCode());
                }
            } catch (Throwable t) {
                // Failed scheduling drops the runnable so it does not block later ones for the
                // key; the throwable is not rethrown.
                runnables.get(key).remove(runnable);
            }
        });

        return this;
    }

    @Override
    public boolean hasQueuedRunnables(T key) {
        // Reads the map outside the lock; a single entry means only the scheduled runnable is
        // present.
        return !thereIsOnlyARunnable(key);
    }

    @Override
    public FastRecoveryObserver fastRecoveryUnstable(BackoffRunnable backoffRunnable, FastRecoveryConfiguration configuration) {
        // Leaves the queue untouched, so the key stays blocked and nothing new is scheduled for
        // it.
        LOGGER.trace("BackoffRunnable {} remains unstable, it will be retried with configuration {}.", backoffRunnable, configuration);
        return this;
    }

    @Override
    public FastRecoveryObserver fastRecoveryStable(BackoffRunnable backoffRunnable, FastRecoveryConfiguration configuration) {

        atomically(() -> {
            // The cast holds because schedule only hands RetrierRunnable instances to the
            // scheduler; key and inner runnable are read back from it.
            Runnable runnable = asRetrier(backoffRunnable).inner();
            T key = asRetrier(backoffRunnable).key();

            // List.remove(Object) drops the first element equal to the finished runnable.
            runnables.get(key).remove(runnable);

            LOGGER.trace("BackoffRunnable {} is now stable, it will be removed. Inner runnable {} has been dropped.",
                         backoffRunnable,
                         runnable.hashCode());

            // When no key has anything left the scheduler is shut down; otherwise only this key's
            // next runnable is promoted, and other keys' heads are left as they are.
            if (!runnablesPending()) {
                dispose();
            } else if (runnablesPending(key)) {
                schedule(key, runnables.get(key).get(0));
            }
        });

        return this;
    }

    @Override
    public FastRecoveryObserver fastRecoveryAbort(BackoffRunnable backoffRunnable) {

        atomically(() -> {
            Runnable runnable = asRetrier(backoffRunnable).inner();
            T key = asRetrier(backoffRunnable).key();

            // An aborted runnable is dropped just like a stable one; it is not retried.
            runnables.get(key).remove(runnable);

            LOGGER.trace("BackoffRunnable {} finished with error, it will be dropped and removed from the queue.", backoffRunnable);

            if (!runnablesPending()) {
                dispose();
            } else if (runnablesPending(key)) {
                schedule(key, runnables.get(key).get(0));
            }
        });

        return this;
    }

    @Override
    public void dispose() {
        // Setting the field to null lets createScheduler build a new scheduler on the next
        // scheduleRetry.
        if (scheduler != null) {
            LOGGER.trace("Disposing BackoffScheduler {}", scheduler.hashCode());
            scheduler.dispose();
            scheduler = null;
        }

        // Clearing the map discards any queued runnables; they are never run.
        runnables.clear();
    }

    /**
     * Builder for {@link BackoffRunnableRetrier}.
     *
     * @param <T> key type
     */
    public static class Builder<T> implements com.garletia.mule.runtime.gw.api.construction.Builder<BackoffRunnableRetrier<T>> {

        /**
         * Also names the scheduler's thread pool.
         */
        private final String threadName;

        private BackoffConfigurationSupplier configurationSupplier;
        private BackoffRetrierBarrier<T> retrierBarrier;
        private BackoffSchedulerFactory schedulerFactory;
        private GatewayConfiguration gatewayConfiguration;
        private SchedulingConfiguration initialSchedulingConfiguration;

        /**
         * Creates the builder. Its parameters are mandatory.
         */
        public Builder(String retrierName, GatewayConfiguration gatewayConfiguration) {
            // Defaults are a fresh configuration supplier and BackoffWhileRetryFails as barrier;
            // no scheduler factory is set until scheduler() is called.
            this.threadName = retrierName;
            this.configurationSupplier = new BackoffConfigurationSupplier();
            this.retrierBarrier = new BackoffWhileRetryFails();
            this.gatewayConfiguration = gatewayConfiguration;
        }

        /**
         * Retry the runnable until a new one is scheduled for the same key.
         * @return builder instance
         */
        public Builder<T> retryUntilNewSchedule() {
            this.retrierBarrier = new BackoffWhilstAlone<>();
            return this;
        }

        /**
         * Backoff configuration supplier.
         *
         * @param configurationSupplier the supplier of the backoff configuration.
         * @return builder instance
         */
        public Builder<T> configurationSupplier(BackoffConfigurationSupplier configurationSupplier) {
            this.configurationSupplier = configurationSupplier;
            return this;
        }

        /**
         * Scheduler.
         *
         * @param schedulerFactory the factory to create the scheduler.
         * @param schedulingConfiguration the configuration to perform the first scheduling.
         * @return builder instance
         */
        public Builder<T> scheduler(BackoffSchedulerFactory schedulerFactory,
                                    SchedulingConfiguration schedulingConfiguration) {
            // Both are required before the first scheduleRetry: createScheduler uses the factory
            // and schedule uses the configuration.
            this.schedulerFactory = schedulerFactory;
            this.initialSchedulingConfiguration = schedulingConfiguration;
            return this;
        }

        /**
         * Builds a {@link BackoffRunnableRetrier} instance.
         *
         * @return instance of {@link BackoffRunnableRetrier}
         */
        @Override
        public BackoffRunnableRetrier<T> build() {
            // The supplier's configuration for gatewayConfiguration must be fast recovery, or this
            // call throws RunnableRetrierException.
            return new BackoffRunnableRetrier<>(threadName,
                                                configurationSupplier.forScheduleOnce(gatewayConfiguration),
                                                schedulerFactory,
                                                retrierBarrier,
                                                initialSchedulingConfiguration);
        }
    }

    private BackoffRunnable backoffRunnable(T key, Runnable runnable) {
        // Re-initialised on each scheduling with the key and this retrier, since one barrier
        // instance serves all keys.
        barrier.initialise(key, this);
        return new RetrierRunnable<>(key, runnable, configuration, barrier);
    }


    private void add(T key, Runnable runnable) {
        // First use of a key creates its list; appending keeps arrival order, and the same
        // runnable can be added twice.
        if (!runnables.containsKey(key)) {
            runnables.put(key, new ArrayList<>());
        }

        runnables.get(key).add(runnable);
    }

    private void schedule(T key, Runnable runnable) {
        BackoffRunnable backoffRunnable = backoffRunnable(key, runnable);

        LOGGER.trace("Scheduling runnable {} in BackoffRunnable {} with configuration {}.",
                     runnable.hashCode(),
                     backoffRunnable,
                     initialSchedulingConfiguration);

        scheduler.schedule(backoffRunnable, initialSchedulingConfiguration, this);
    }


    private void createScheduler() {
        if (scheduler == null) {
            // A pool of one named thread, so the scheduled runnables of all keys run one at a time
            // on it.
            scheduler = schedulerFactory.create(Executors.newScheduledThreadPool(1, new NamedThreadFactory(threadName)));

            LOGGER.trace("BackoffScheduler {} created using factory {}. Thread pool will be {}.",
                         scheduler.hashCode(),
                         schedulerFactory.getClass().getSimpleName(),
                         threadName);
        }
    }

    private boolean runnablesPending() {
        // True if any key's list is non-empty; an empty map gives false.
        return runnables.keySet().stream().anyMatch(this::runnablesPending);
    }

    private boolean runnablesPending(T key) {
        // Assumes the key is present in the map.
        return !runnables.get(key).isEmpty();
    }

    private boolean thereIsOnlyARunnable(T key) {
        return runnables.get(key).size() == 1;
    }

    /**
     * The lock is reentrant and released in finally, so a throwing closure never leaves it held.
     */
    private void atomically(Runnable closure) {
        lock.lock();
        try {
            closure.run();
        } finally {
            lock.unlock();
        }
    }

    private RetrierRunnable<T> asRetrier(BackoffRunnable runnable) {
        return (RetrierRunnable<T>) runnable;
    }

    private void checkFastRecovery(BackoffConfiguration backoffConfiguration) {
        if(!backoffConfiguration.isFastRecovery()) {
            throw new RunnableRetrierException("Backoff configuration should be one of fast recovery.");
        }
    }

    /**
     * Delays the first scheduling by the platform initialization retry frequency, in seconds.
     *
     * @return initial configuration
     */
    public static SchedulingConfiguration delayInitialScheduling(GatewayConfiguration gatewayConfiguration) {
        // Example: a retry frequency of 30 gives Period.seconds(30) as the initial configuration.
        return SchedulingConfiguration.configuration(Period.seconds(gatewayConfiguration.platformClient().getPlatformInitializationRetryFrequency()));
    }

    public static SchedulingConfiguration zeroDelayOnScheduling() {
        // Schedules the first run with no delay.
        return SchedulingConfiguration.configuration(Period.millis(0L));
    }
}
