/*
 * Builds a BackoffScheduler directly on whatever executor the caller passes in, so the caller
 * chooses and owns the thread pool.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.factory;

import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Factory for {@link BackoffScheduler}
 */
public class VariableExecutorBackoffSchedulerFactory implements BackoffSchedulerFactory {

    @Override
    public BackoffScheduler create(ScheduledExecutorService scheduledExecutorService) {
        return new BackoffScheduler(scheduledExecutorService);
    }
}
