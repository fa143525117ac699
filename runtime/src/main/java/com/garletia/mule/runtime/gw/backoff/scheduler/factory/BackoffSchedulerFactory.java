/*
 * Declares how a BackoffScheduler is obtained for a given ScheduledExecutorService, so callers can
 * swap the construction strategy.
 */
package com.garletia.mule.runtime.gw.backoff.scheduler.factory;

import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Factory for {@link BackoffScheduler}
 */
public interface BackoffSchedulerFactory {

    BackoffScheduler create(ScheduledExecutorService executorService);
}
