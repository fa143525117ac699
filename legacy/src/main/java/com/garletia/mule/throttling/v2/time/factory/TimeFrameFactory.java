package com.garletia.mule.throttling.v2.time.factory;

import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.api.TimeFrame;
import com.garletia.mule.throttling.v2.time.clock.Clock;

/**
 * Makes time frames of a period on a clock: the one containing now, or the one as configured.
 */
public abstract class TimeFrameFactory
{
    protected final Clock clock;

    protected TimeFrameFactory(Clock clock)
    {
        // The clock is handed to the frames that subclasses create.
        this.clock = clock;
    }

    /**
     * Unlike createWith, which returns the frame as configured, which may already be over.
     */
    public abstract TimeFrame createCurrentWith(Period period);

    public abstract TimeFrame createWith(Period period);
}
