/*
 * Counts accepted requests in a single object-store entry and refuses once the count reaches
 * maximumRequestsPerPeriod within the current TimeFrame. Each throttle call asks the time frame
 * first; when it reports a new frame the count restarts at 1 for that request, which is accepted
 * whatever the maximum.
 */
package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.algorithm.api.AbstractThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;

import java.util.concurrent.locks.Lock;

import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

/**
 * Implements the Fixed Time Frame with a maximum number of requests component.
 *
 * 1.- a regular time frame (or based on the calendar year)
 * 2.- uses only one value in the object store.
 */
public class RequestPerFixedTimeFrameThrottlingAlgorithm extends AbstractThrottlingAlgorithm<Long>
{

    private static final String NUMBER_OF_REQUEST_KEY = "numberOfRequest";
    private long maximumRequestsPerPeriod;
    private TimeFrame timeFrame;

    public RequestPerFixedTimeFrameThrottlingAlgorithm(Lock lock, ObjectStore objectStore, TimeFrame timeFrame, long maximumRequestsPerPeriod)
    {
        super(lock, objectStore);
        this.timeFrame = timeFrame;
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
    }

    @Override
    protected boolean doThrottling()
    {
        // isCurrentTimeInsideTimeFrame moves the frame forward when it returns false, so it is
        // called once per request here and not from getStatistics, where it would use up the
        // reset.
        if (timeFrame.isCurrentTimeInsideTimeFrame())
        {
            Long numberOfRequest = retrieveValue(NUMBER_OF_REQUEST_KEY, 0L);
            if (numberOfRequest >= maximumRequestsPerPeriod)
            {
                return false;
            }
            incrementNumberOfRequest(numberOfRequest);
        }
        else
        {
            incrementNumberOfRequest(0L);
        }
        return true;
    }

    /**
     * A failed store write is only logged, so the request is still accepted while the stored count
     * stays as it was.
     */
    private void incrementNumberOfRequest(Long currentNumberOfRequest)
    {
        try
        {
            replaceStoreValue(NUMBER_OF_REQUEST_KEY, currentNumberOfRequest + 1);
        }
        catch (ObjectStoreException e)
        {
            logger.warn("Exception during Throttling Policy Algorithm exception " + e.getMessage());
            logger.debug(e);
        }
    }


    @Override
    public ThrottlingAlgorithmStatistics getStatistics()
    {
        // Reads the stored count without checking the frame, so after a frame ends the old count
        // is reported until the next throttle call resets it; the wait is non-zero only when that
        // count has reached the maximum.
        Long requestCount = retrieveValue(NUMBER_OF_REQUEST_KEY, 0L);
        requestCount = requestCount != null ? requestCount : 0;
        long timeUntilRequestAreAvailable = 0;
        if (requestCount >= maximumRequestsPerPeriod)
        {
            timeUntilRequestAreAvailable = timeFrame.timeUntilNextTimeFrame();
        }

        return new AlgorithmStatisticsBuilder()
                .setMaximumRequestAllowed(maximumRequestsPerPeriod)
                .setPeriodRequestDone(requestCount)
                .setTimeUntilNewRequestAreAllowed(timeUntilRequestAreAvailable)
                .build();
    }
}
