package com.garletia.mule.throttling.v2.api;

import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Future of nothing scheduled: already done, nothing to cancel.
 */
public class NullFuture<V> implements ScheduledFuture<V>
{
    @Override
    public long getDelay(TimeUnit unit)
    {
        // A zero delay matches isDone always returning true.
        return 0;
    }

    @Override
    public int compareTo(Delayed other)
    {
        // This future counts as due now, so the result is negative whenever other still has time
        // left.
        return Long.compare(0, other.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        // There is nothing to cancel, so this always reports false and isCancelled stays false.
        return false;
    }

    @Override
    public boolean isCancelled()
    {
        return false;
    }

    @Override
    public boolean isDone()
    {
        return true;
    }

    @Override
    public V get()
    {
        return null;
    }

    @Override
    public V get(long timeout, TimeUnit unit)
    {
        return null;
    }
}
