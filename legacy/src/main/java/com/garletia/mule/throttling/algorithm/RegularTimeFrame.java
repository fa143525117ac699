/*
 * Splits time into consecutive fixed-length periods starting at renewalDate, a Calendar shared
 * with the caller and moved forward in place; a false result from the check marks the start of a
 * new period.
 */
package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.algorithm.api.Period;

import java.util.Calendar;

public class RegularTimeFrame implements TimeFrame
{

    private final long periodInMillis;
    private final Calendar renewalDate;

    public RegularTimeFrame(Calendar renewalDate, Period period)
    {
        this.renewalDate = renewalDate;
        this.periodInMillis = period.getDurationTimeInMillis();
    }

    public boolean isCurrentTimeInsideTimeFrame()
    {
        sanitizeRenewalPeriod();
        long currentTime = System.currentTimeMillis();
        if ( (currentTime - renewalDate.getTimeInMillis()) >= periodInMillis)
        {
            renewalDate.setTimeInMillis(renewalDate.getTimeInMillis() + periodInMillis);
            return false;
        }
        return true;
    }

    private void sanitizeRenewalPeriod()
    {
        long currentTime = System.currentTimeMillis();
        long renewalTimeInMillis = renewalDate.getTimeInMillis();

        // A future renewal is pulled back by whole periods to at or before now: period 1000,
        // renewal 5500, now 3000 moves back ceil(2.5) = 3 periods to 2500; when more than two
        // periods behind, renewal 0 with now 3500 jumps forward floor(3.5) = 3 periods to 3000.
        if (renewalTimeInMillis > currentTime)
        {
            renewalTimeInMillis = (long) (renewalTimeInMillis - (Math.ceil((double)(renewalTimeInMillis - currentTime) / periodInMillis) * periodInMillis));
        }
        else if (currentTime - renewalTimeInMillis > 2*periodInMillis)
        {
            renewalTimeInMillis = (long) (renewalTimeInMillis + (Math.floor((double)(currentTime - renewalTimeInMillis) / periodInMillis) * periodInMillis));
        }

        renewalDate.setTimeInMillis(renewalTimeInMillis);
    }

    @Override
    public long timeUntilNextTimeFrame()
    {
        // With period 1000, renewal 3000 and now 3400 this gives 600.
        return periodInMillis - (System.currentTimeMillis() - renewalDate.getTimeInMillis());
    }
}
