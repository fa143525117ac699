/*
 * Periodically saves a Sentinel's current state into persistent memory, where it can later be read
 * back under the same key. start() gives the executor a runnable that calls record() at a fixed
 * rate. dispose() writes one final snapshot and then cancels that schedule. The future field is
 * shared by start() and dispose(); it starts as a NullFuture, so disposing before start() still
 * has something to cancel.
 */
package com.garletia.mule.throttling.v2.persistence.recorder;

import com.garletia.mule.throttling.v2.Sentinel;
import com.garletia.mule.throttling.v2.api.NullFuture;
import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.memory.persistent.PersistentMemory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * {@link ScheduledStateRecorder} is a {@link StateRecorder} that records the {@link Sentinel}'s {@link State}
 * at a fixed rate given by the configured period, and once more when disposed.
 */
public class ScheduledStateRecorder extends StateRecorder
{

    private final Period period;
    private final ScheduledExecutorService executorService;
    private final PersistentMemory persistentMemory;
    private ScheduledFuture<?> scheduledRunnable;

    public ScheduledStateRecorder(Sentinel algorithm, Period period, ScheduledExecutorService executorService, PersistentMemory persistentMemory)
    {
        super(algorithm);
        this.period = period;
        this.executorService = executorService;
        this.persistentMemory = persistentMemory;
        scheduledRunnable = new NullFuture<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScheduledStateRecorder record()
    {
        // The key comes from the identity's algorithm id, which is the same key StateReader uses.
        // The memory's put replaces any earlier value, so only the latest snapshot is kept.
        persistentMemory.put(key(algorithm.identity()), algorithm.currentState());
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScheduledStateRecorder start()
    {
        // An initial delay of 0 writes the first snapshot immediately; later ones follow every
        // period, measured in milliseconds.
        scheduledRunnable = executorService.scheduleAtFixedRate(saveRunnable(), 0, period.getDurationTimeInMillis(), TimeUnit.MILLISECONDS);
        return this;
    }

    private Runnable saveRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                record();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return ((Object)this).getClass().getName() + ": {Period: " + period + "}";
    }

    @Override
    public void dispose()
    {
        record();
        // Passing false lets a record() that is already running finish instead of being
        // interrupted.
        scheduledRunnable.cancel(false);
    }
}
