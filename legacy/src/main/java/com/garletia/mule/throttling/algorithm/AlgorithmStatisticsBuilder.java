/*
 * Collects throttling figures through chained setters into a single
 * MuleThrottlingAlgorithmStatistics and hands it out from build. The builder creates its
 * statistics object once, each setter writes one field and returns the builder, and build returns
 * that same object rather than a copy, so a setter called after build changes statistics already
 * handed out. The statistics setters are package-private, so only code in this package can fill
 * them in.
 */
package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;

public class AlgorithmStatisticsBuilder
{

    /**
     * Created with the builder; any field left unset stays 0, as in the empty statistics that
     * NullThrottlingAlgorithm builds.
     */
    private MuleThrottlingAlgorithmStatistics algorithmStatistics = new MuleThrottlingAlgorithmStatistics();

    public ThrottlingAlgorithmStatistics build()
    {
        return algorithmStatistics;
    }

    public AlgorithmStatisticsBuilder setPeriodRequestDone(long servedRequests)
    {
        algorithmStatistics.requestsInCurrentPeriod(servedRequests);
        return this;
    }

    public AlgorithmStatisticsBuilder setMaximumRequestAllowed(long maxAllowedRequests)
    {
        algorithmStatistics.maximumAllowedRequests(maxAllowedRequests);
        return this;
    }

    public AlgorithmStatisticsBuilder setTimeUntilNewRequestAreAllowed(long remainingFrameInMillis)
    {
        algorithmStatistics.remainingFrame(remainingFrameInMillis);
        return this;
    }

    public static class MuleThrottlingAlgorithmStatistics implements ThrottlingAlgorithmStatistics
    {

        private long requestInCurrentPeriod;
        private long maximumAllowedRequests;
        private long remainingFrameInMillis;

        @Override
        public long getPeriodRequestDone()
        {
            return requestInCurrentPeriod;
        }

        @Override
        public long getRemainingPeriodRequests()
        {
            // Derived rather than stored: with 10 allowed and 3 done this gives 7, and it goes
            // negative if more requests were recorded as done than allowed.
            return maximumAllowedRequests - requestInCurrentPeriod;
        }

        @Override
        public long getMaximumRequestAllowed()
        {
            return maximumAllowedRequests;
        }

        @Override
        public long getRenewalTimeInMillis()
        {
            return remainingFrameInMillis;
        }

        void requestsInCurrentPeriod(long periodRequestDone)
        {
            this.requestInCurrentPeriod = periodRequestDone;
        }

        void maximumAllowedRequests(long maximumRequestAllowed)
        {
            this.maximumAllowedRequests = maximumRequestAllowed;
        }

        void remainingFrame(long timeUntilNewRequestAreAllowed)
        {
            this.remainingFrameInMillis = timeUntilNewRequestAreAllowed;
        }

        public String toString()
        {
            return "[remainingRequests: " + getRemainingPeriodRequests() +
                   ", maxRequests: " + maximumAllowedRequests +
                   ", remainingTime: " + remainingFrameInMillis + "]";
        }

        public boolean equals(Object anotherObject)
        {
            // Equality compares all three stored fields; the remaining count needs no separate
            // check because it follows from two of them.
            if ( anotherObject != null && anotherObject instanceof MuleThrottlingAlgorithmStatistics)
            {
                MuleThrottlingAlgorithmStatistics anotherStats = (MuleThrottlingAlgorithmStatistics) anotherObject;
                return this.requestInCurrentPeriod == anotherStats.requestInCurrentPeriod
                       && this.remainingFrameInMillis == anotherStats.remainingFrameInMillis
                       && this.maximumAllowedRequests == anotherStats.maximumAllowedRequests;
            }
            return false;
        }
    }
}
