/*
 * Keeps at most one fixed-rate task per string key on a given scheduled executor, replacing the
 * previous task when a key is scheduled again. Every task's first run is delayed by the smaller of
 * the configured starting delay and its own period, in seconds. Dispose cancels all registered
 * tasks and then shuts the executor down.
 */
package com.garletia.mule.runtime.gw.metrics;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.lifecycle.Disposable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableRateExecutorService implements Disposable {

    private static final Logger LOGGER = LoggerFactory.getLogger(VariableRateExecutorService.class);


    private final ScheduledExecutorService executorService;
    private final int startingDelay;
    /**
     * Maps each key to its current future; a plain HashMap.
     */
    private final Map<String, ScheduledFuture<?>> scheduledTasks;

    public VariableRateExecutorService(ScheduledExecutorService executorService, int startingDelay) {
        this.executorService = executorService;
        this.startingDelay = startingDelay;
        this.scheduledTasks = new HashMap<>();
    }

    public void atRate(String key, int rate, Runnable runnable) {
        // The old task is removed and cancelled before rescheduling, so a key never has two live
        // tasks.
        Optional.ofNullable(scheduledTasks.remove(key)).ifPresent(this::cancelTask);
        doSchedule(key, rate, runnable);
    }

    @Override
    public void dispose() {
        scheduledTasks.forEach((key, future) -> cancelTask(future));
        executorService.shutdown();
    }

    private void cancelTask(ScheduledFuture<?> future) {
        try {
            // cancel(false) lets a running execution finish; if cancelling fails, get surfaces the
            // result, and an execution or interruption error is logged.
            if (!future.cancel(false)) {
                future.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.debug("Unexpected error while stopping the scheduled task ", e);
        }
    }

    private void doSchedule(String key, int rate, Runnable runnable) {
        if (rate > 0) {
            // With a starting delay of 40 and a rate of 30, the first run comes after 30 seconds
            // and then every 30 seconds.
            scheduledTasks.put(key, executorService.scheduleAtFixedRate(runnable, Math.min(startingDelay, rate), rate, TimeUnit.SECONDS));
        }
    }
}
