/*
 * Builds RollingTimeFrame instances over the clock held by the superclass. Both factory methods
 * return the same kind of frame, since a rolling frame has no fixed start and so no current frame
 * distinct from any other.
 */
package com.garletia.mule.throttling.v2.time.factory;

import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.time.clock.Clock;
import com.garletia.mule.throttling.v2.time.frame.RollingTimeFrame;

public class RollingTimeFrameFactory extends TimeFrameFactory
{
    public RollingTimeFrameFactory(Clock clock)
    {
        super(clock);
    }

    @Override
    public TimeFrame createCurrentWith(Period period)
    {
        return new RollingTimeFrame(clock, period);
    }

    @Override
    public TimeFrame createWith(Period period)
    {
        return createCurrentWith(period);
    }
}
