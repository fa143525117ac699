/*
 * A sliding window that ends at the clock's current time and reaches back one period. It never
 * finishes and next() returns itself, while its start is recomputed from the clock on every call.
 */
package com.garletia.mule.throttling.v2.time.frame;

import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.time.clock.Clock;

import org.joda.time.DateTime;

public class RollingTimeFrame implements TimeFrame
{
    private final Clock clock;
    private final Period period;

    public RollingTimeFrame(final Clock clock, final Period period)
    {
        this.clock = clock;
        this.period = period;
    }

    @Override
    public boolean hasFinished()
    {
        return false;
    }

    @Override
    public long timeUntilNextTimeFrame()
    {
        // Always 0 because the window moves with the clock instead of resetting at a boundary.
        return 0;
    }

    @Override
    public long getTimeFrameInMillis()
    {
        return period.getDurationTimeInMillis();
    }

    @Override
    public TimeFrame next()
    {
        return this;
    }

    @Override
    public DateTime startTime()
    {
        // With a period of 60000 and now at 100000, the start is 40000.
        return clock.now().minus(getTimeFrameInMillis());
    }

    @Override
    public boolean contains(final DateTime dateTime)
    {
        // Checks only the lower bound, inclusively, so instants later than now also count as
        // contained.
        return startTime().getMillis() <= dateTime.getMillis();
    }

    @Override
    public String toString()
    {
        return "RollingTimeFrame{" +
                       "period=" + period +
                       '}';
    }
}
