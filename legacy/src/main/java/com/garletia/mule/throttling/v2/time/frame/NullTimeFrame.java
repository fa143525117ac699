/*
 * A placeholder frame that never finishes, has zero length and zero remaining time, contains every
 * instant and returns itself from next(), so callers can keep advancing it with no change.
 */
package com.garletia.mule.throttling.v2.time.frame;

import com.garletia.mule.throttling.v2.api.TimeFrame;

import org.joda.time.DateTime;

public class NullTimeFrame implements TimeFrame
{

    @Override
    public boolean hasFinished()
    {
        return false;
    }

    @Override
    public long timeUntilNextTimeFrame()
    {
        return 0;
    }

    @Override
    public long getTimeFrameInMillis()
    {
        return 0;
    }

    @Override
    public TimeFrame next()
    {
        return this;
    }

    @Override
    public DateTime startTime()
    {
        // Returns null, so callers must not rely on a start time from this frame.
        return null;
    }

    @Override
    public boolean contains(final DateTime dateTime)
    {
        return true;
    }
}
