/*
 * Fixed period in whole seconds, held as a MillisPeriod; the clock is ignored.
 */
package com.garletia.mule.throttling.v2.time.period;

import com.garletia.mule.throttling.v2.api.Period;
import com.garletia.mule.throttling.v2.time.clock.Clock;

public class SecondsPeriod implements Period {


    private final MillisPeriod period;

    public SecondsPeriod(int seconds) {
        // The long literal avoids int overflow: 3 becomes 3000.
        period = new MillisPeriod(seconds * 1000L);
    }

    @Override
    public void updateWith(Clock clock) {
    }

    @Override
    public long getDurationTimeInMillis() {
        return period.getDurationTimeInMillis();
    }
}
