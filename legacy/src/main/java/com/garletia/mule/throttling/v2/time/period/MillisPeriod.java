/*
 * Fixed-length period given directly in milliseconds; updateWith ignores the clock, so
 * getDurationTimeInMillis always returns the value passed to the constructor.
 */
package com.garletia.mule.throttling.v2.time.period;

import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.time.clock.Clock;

public class MillisPeriod implements Period {

    private final long period;

    public MillisPeriod(long period)
    {
        this.period = period;
    }

    @Override
    public void updateWith(Clock clock) {
    }

    @Override
    public long getDurationTimeInMillis() {
        return period;
    }

    @Override
    public boolean equals(Object anotherObject)
    {
        // The instanceof test already rejects null and also accepts subclasses, so equality rests
        // only on the stored millisecond count.
        if (anotherObject == null || (!(anotherObject instanceof MillisPeriod))) {
            return false;
        }

        MillisPeriod anotherPeriod = (MillisPeriod) anotherObject;
        return this.period == anotherPeriod.period;
    }

    @Override
    public String toString()
    {
        return "MillisPeriod{" +
                "period=" + period +
                '}';
    }
}
