package com.garletia.mule.throttling.v2.time.factory;

import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.frame.FixedTimeFrame;

import org.joda.time.DateTime;

/**
 * Fixed frames aligned on a start time.
 */
public class FixedTimeFrameFactory extends TimeFrameFactory
{
    private final DateTime startTime;

    public FixedTimeFrameFactory(Clock clock, DateTime startTime)
    {
        super(clock);
        // Every frame this factory makes shares this start time and the inherited clock.
        this.startTime = startTime;
    }

    /**
     * The frame, aligned on the start time, that contains now.
     */
    @Override
    public TimeFrame createCurrentWith(Period period)
    {
        // Starts from the frame beginning at the start time and moves it on with next().
        return createWith(period).next();
    }

    /**
     * The frame beginning at the start time.
     */
    @Override
    public TimeFrame createWith(Period period)
    {
        return new FixedTimeFrame(clock, startTime, period);
    }
}
