package com.garletia.mule.throttling.v2.time.clock;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A source of the current time, corrected by an offset learnt from another clock (e.g. the
 * cluster's). One clock can be installed as the atomic (process-wide) one.
 */
public abstract class Clock implements Serializable
{
    /**
     * Volatile, so a clock installed with setAtomic is seen by every thread; null until set.
     */
    private static volatile Clock atomic;

    private volatile long offsetMillis;

    protected abstract DateTime currentTime();

    public DateTime now()
    {
        // The offset starts at 0, so an uncorrected clock reads its source unchanged.
        return currentTime().plus(offsetMillis);
    }

    /**
     * Shifts this clock so that it reads what the given clock reads now.
     */
    public Clock correctWith(Clock reference)
    {
        // A reference reading 1500 ms while this source reads 1000 ms gives an offset of 500, so
        // now() then matches the reference.
        offsetMillis = reference.now().getMillis() - currentTime().getMillis();
        return this;
    }

    /**
     * Milliseconds this clock is ahead of its own source.
     */
    public long offset()
    {
        return offsetMillis;
    }

    public static void setAtomic(Clock clock)
    {
        atomic = clock;
    }

    public static Clock atomic()
    {
        return atomic;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[now=" + now() + ", offset=" + offsetMillis + "ms]";
    }
}
