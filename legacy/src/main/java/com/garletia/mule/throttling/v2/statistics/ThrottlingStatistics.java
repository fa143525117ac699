/*
 * Holds an unchanging snapshot of the throttling figures: available quota, maximum requests per
 * period and time left in the frame. The count of requests already done is not stored but derived
 * from the other two, and the short-named accessors delegate to the interface getters.
 */
package com.garletia.mule.throttling.v2.statistics;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;

public class ThrottlingStatistics implements ThrottlingAlgorithmStatistics
{
    private final long availableQuota;
    private final long maxRequestPerPeriod;
    private final long remainingFrame;

    public ThrottlingStatistics(final long availableQuota, final long maxRequestsPerPeriod, final long timeUntilNextTimeFrame)
    {
        this.availableQuota = availableQuota;
        this.maxRequestPerPeriod = maxRequestsPerPeriod;
        this.remainingFrame = timeUntilNextTimeFrame;
    }

    public long currentRequests() { return getPeriodRequestDone(); }

    public long currentAvailableRequests()
    {
        return getRemainingPeriodRequests();
    }

    public long maximumAllowedRequests()
    {
        return getMaximumRequestAllowed();
    }

    public long remainingFrame() { return getRenewalTimeInMillis(); }

    @Override
    public long getPeriodRequestDone() { return maxRequestPerPeriod - availableQuota; }

    @Override
    public long getRemainingPeriodRequests() { return availableQuota; }

    @Override
    public long getMaximumRequestAllowed() { return maxRequestPerPeriod; }

    @Override
    public long getRenewalTimeInMillis() { return remainingFrame; }


    @Override
    public boolean equals(final Object anotherObject)
    {
        if (anotherObject != null && anotherObject instanceof ThrottlingStatistics)
        {
            final ThrottlingStatistics otherStatistics = (ThrottlingStatistics) anotherObject;

            return (availableQuota == otherStatistics.availableQuota &&
                    maxRequestPerPeriod == otherStatistics.maxRequestPerPeriod &&
                    remainingFrame == otherStatistics.remainingFrame);
        }

        return false;
    }

    @Override
    public String toString()
    {
        // Shows only the stored values, not the derived count of requests done.
        return "{Available: " + availableQuota + " - MaxRequests: " + maxRequestPerPeriod + " - RemainingFrame: " + remainingFrame + "}";
    }
}
