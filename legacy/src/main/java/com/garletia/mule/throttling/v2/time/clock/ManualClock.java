package com.garletia.mule.throttling.v2.time.clock;

import org.joda.time.DateTime;

/**
 * Clock that reads a fixed time, e.g. a time obtained from another node.
 */
public class ManualClock extends Clock
{
    private final long timeMillis;

    public ManualClock(long timeMillis)
    {
        this.timeMillis = timeMillis;
    }

    @Override
    protected DateTime currentTime()
    {
        // Always the same instant, so now() changes only when correctWith changes the offset.
        return new DateTime(timeMillis);
    }
}
