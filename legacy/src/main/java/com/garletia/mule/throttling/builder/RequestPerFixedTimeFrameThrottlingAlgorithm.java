package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.AlgorithmStatisticsBuilder;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;

/**
 * Throttling algorithm that counts the requests received inside the current period of a {@link TimeFrame}.
 * <p/>
 * Requests are allowed until the maximum for the period is reached; once a new period starts the counter
 * starts again from the request that opened it.
 */
public class RequestPerFixedTimeFrameThrottlingAlgorithm implements ThrottlingAlgorithm
{

    protected long maximumRequestsPerPeriod;
    protected long currentRequest = 0;
    protected TimeFrame timeFrame;

    public RequestPerFixedTimeFrameThrottlingAlgorithm(TimeFrame timeFrame, long maximumRequestsPerPeriod)
    {
        this.timeFrame = timeFrame;
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
    }

    @Override
    public synchronized boolean throttle()
    {
        // When the time frame reports a new period, the counter restarts at one because the
        // request that opened the period counts.
        if (this.timeFrame.isCurrentTimeInsideTimeFrame())
        {
            // A maximum of zero or less rejects every request inside the period, though the first
            // request of a new period is still allowed.
            if (currentRequest >= maximumRequestsPerPeriod)
            {
                return false;
            }
            currentRequest++;
        } else
        {
            currentRequest = 1;
        }
        return true;
    }

    @Override
    public ThrottlingAlgorithmStatistics getStatistics()
    {
        // Reads the counter without the lock, so the figures can lag a concurrent throttle call.
        return new AlgorithmStatisticsBuilder().setMaximumRequestAllowed(this.maximumRequestsPerPeriod)
                .setPeriodRequestDone(this.currentRequest)
                .setTimeUntilNewRequestAreAllowed(this.timeFrame.timeUntilNextTimeFrame())
                .build();
    }

    @Override
    public void dispose()
    {
        //nothing to do
    }

    @Override
    public String toString()
    {
        return "RequestPerFixedTimeFrameThrottlingAlgorithm{" +
                "maximumRequestsPerPeriod=" + maximumRequestsPerPeriod +
                ", timeFrame=" + timeFrame +
                '}';
    }
}
