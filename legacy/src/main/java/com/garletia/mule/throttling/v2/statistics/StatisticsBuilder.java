/*
 * Collects three long values through chained setters that each return the same builder, then
 * passes them to the ThrottlingStatistics constructor in build(); any value never set stays 0.
 */
package com.garletia.mule.throttling.v2.statistics;

public class StatisticsBuilder
{
    private long availableQuota;
    private long maxRequestsPerPeriod;
    private long timeUntilNextFrame;

    public StatisticsBuilder availableQuota(final long availableQuota)
    {
        this.availableQuota = availableQuota;
        return this;
    }

    public StatisticsBuilder maxRequests(final long maxRequestsPerPeriod)
    {
        this.maxRequestsPerPeriod = maxRequestsPerPeriod;
        return this;
    }

    public StatisticsBuilder timeUntilNextFrame(final long timeUntilNextTimeFrame)
    {
        this.timeUntilNextFrame = timeUntilNextTimeFrame;
        return this;
    }

    /**
     * Can be called more than once, and each call makes a new object from the current field
     * values.
     */
    public ThrottlingStatistics build()
    {
        return new ThrottlingStatistics(availableQuota, maxRequestsPerPeriod, timeUntilNextFrame);
    }
}
