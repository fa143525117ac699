/*
 * Enforces a rolling window of at most maximumRequestsPerPeriod requests within timePeriodMillis
 * by keeping the timestamp of each accepted request in the object store. The store acts as a
 * circular buffer: keys "0" up to maximumRequestsPerPeriod - 1 hold timestamps, HEAD_KEY holds the
 * slot of the newest one and SIZE_KEY how many slots are filled. doThrottling reads these,
 * decides, writes the new timestamp and pointers, and records a statistics snapshot for
 * getStatistics, which throws until doThrottling has run once.
 */
package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.algorithm.api.AbstractThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatisticsNotSupported;

import java.util.concurrent.locks.Lock;

import org.mule.api.MuleRuntimeException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.CoreMessages;

class ExactRollingTimeFrameThrottlingAlgorithm extends AbstractThrottlingAlgorithm<Long>
{

    public static final String HEAD_KEY = "head";
    public static final String SIZE_KEY = "size";

    private long maximumRequestsPerPeriod;
    private long timePeriodMillis;
    /**
     * Snapshot from the latest doThrottling call, null before the first one.
     */
    private ThrottlingAlgorithmStatistics lastStatistics;

    public ExactRollingTimeFrameThrottlingAlgorithm(Lock lock, ObjectStore<Long> objectStore,
                                                    long maximumRequestsPerPeriod, long timePeriodMillis)
    {
        super(lock, objectStore);
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
        this.timePeriodMillis = timePeriodMillis;
    }

    /**
     * Implements the "Rolling time frame" with maximum number of requests
     * component.
     */
    @Override
    protected boolean doThrottling()
    {
        try
        {
            if (logger.isTraceEnabled())
            {
                logger.trace(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            }
            // 0 is the fallback passed for a store with no size yet, which sends the first request
            // down the not-full branch.
            Long size = retrieveValue(SIZE_KEY, 0L);
            long currentWorkTime = System.currentTimeMillis();
            // Once the buffer is full, the slot after the head holds the oldest timestamp, because
            // the head moves forward around the ring.
            if (size >= maximumRequestsPerPeriod)
            {
                Long tailPosition = getTailPosition();
                Long oldestWorkTime = getPositionValue(tailPosition);
                if (logger.isTraceEnabled())
                {
                    logger.trace("Maximum number of request exceeded section");
                    logger.trace("Tail position: " + tailPosition);
                    logger.trace("Tail position time: " + oldestWorkTime);
                    logger.trace("Current work time: " + currentWorkTime);
                }
                // Refuse while the oldest of the last maximumRequestsPerPeriod requests is younger
                // than the period; with max 3, period 1000, oldest at 100 and now at 600 the age
                // is 500, so the request is refused and nothing is written.
                if (currentWorkTime - oldestWorkTime < timePeriodMillis)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("throttling exceeded");
                    }
                    // A refused request reports the window as full and the whole period as the
                    // wait, not the exact time left for the oldest entry.
                    lastStatistics = new AlgorithmStatisticsBuilder()
                            .setMaximumRequestAllowed(maximumRequestsPerPeriod)
                            .setPeriodRequestDone(maximumRequestsPerPeriod)
                            .setTimeUntilNewRequestAreAllowed(timePeriodMillis)
                            .build();
                    return false;
                }
                else
                {
                    // The slot after the head is the tail, so the new timestamp overwrites the
                    // oldest one and the head moves onto it; size stays at the maximum.
                    Long headPosition = getHeadPosition();
                    long newHeadPosition = getNextPosition(headPosition);
                    replaceStoreValue(String.valueOf(newHeadPosition), currentWorkTime);
                    replaceStoreValue(HEAD_KEY, newHeadPosition);
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Oldest request not in time frame section");
                        logger.trace("Head position: " + headPosition);
                        logger.trace("New head position: " + newHeadPosition);
                        logger.trace("New head time position: " + currentWorkTime);
                    }
                    // Counts how many of the oldest entries, walking forward from the new head,
                    // are more than a period old, stopping at the first one inside the period.
                    // With max 3, period 1000, slots 0:100, 1:200, 2:1500, head 2 and now 1600,
                    // slot 0 becomes 1600, slot 1 (age 1400) counts one, slot 2 (age 100) stops
                    // the walk, so done is 3 - 1 = 2.
                    int allowedRequests = -1;
                    long positionToExamine = tailPosition;
                    while (true)
                    {
                        allowedRequests++;
                        positionToExamine = getNextPosition(positionToExamine);
                        long timeOfPositionToExamine = getPositionValue(positionToExamine);
                        if (logger.isTraceEnabled())
                        {
                            logger.trace("Adding one request as allowed");
                            logger.trace("Position checked: " + positionToExamine);
                            logger.trace("Time of position: " + timeOfPositionToExamine);
                        }
                        if (currentWorkTime - timeOfPositionToExamine > timePeriodMillis)
                        {
                            if (timeOfPositionToExamine != getPositionValue(newHeadPosition))
                            {
                                continue;
                            }
                        }
                        break;
                    }
                    lastStatistics = new AlgorithmStatisticsBuilder()
                            .setMaximumRequestAllowed(maximumRequestsPerPeriod)
                            .setPeriodRequestDone(maximumRequestsPerPeriod - allowedRequests)
                            .setTimeUntilNewRequestAreAllowed(timePeriodMillis)
                            .build();
                }
            }
            else
            {
                // Not full: headPosition is -1 only for an empty store, and taking the current
                // time as the newest time then gives an age of 0, so the first request takes the
                // append path into slot 0.
                Long newestWorkTime;
                Long headPosition = getHeadPosition();
                if (headPosition == -1)
                {
                    newestWorkTime = currentWorkTime;
                }
                else
                {
                    newestWorkTime = getPositionValue(headPosition);
                }
                // When even the newest entry is older than the period the window is empty: the
                // head slot and the slot after it are overwritten with now and size restarts at 1,
                // without moving the head.
                if (currentWorkTime - newestWorkTime > timePeriodMillis)
                {
                    replaceStoreValue(String.valueOf(headPosition), currentWorkTime);
                    replaceStoreValue(HEAD_KEY, headPosition);
                    replaceStoreValue(getTailPosition(), currentWorkTime);
                    replaceStoreValue(SIZE_KEY, 1L);
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Maximum not reached but time frame exceeded section");
                        logger.trace("Current work time: " + currentWorkTime);
                        logger.trace("Newest work time: " + newestWorkTime);
                        logger.trace("Head position: " + headPosition);
                        logger.trace("New Head position time: " + currentWorkTime);
                        logger.trace("Tail position: " + getTailPosition());
                        logger.trace("New tail position time: " + currentWorkTime);
                        logger.trace("New size: 1");
                    }
                    lastStatistics = new AlgorithmStatisticsBuilder()
                            .setMaximumRequestAllowed(maximumRequestsPerPeriod)
                            .setPeriodRequestDone(1)
                            .setTimeUntilNewRequestAreAllowed(timePeriodMillis)
                            .build();
                }
                else
                {
                    // Otherwise append after the head; head 1 with size 2 writes slot 2, moves the
                    // head there and stores size 3.
                    long newHeadPosition = getNextPosition(headPosition);
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Maximum not reached but same time frame section");
                        logger.trace("Head position: " + headPosition);
                        logger.trace("New head position: " + newHeadPosition);
                        logger.trace("Current work time: " + currentWorkTime);
                        logger.trace("Size: " + (size + 1));
                    }
                    replaceStoreValue(String.valueOf(newHeadPosition), currentWorkTime);
                    replaceStoreValue(HEAD_KEY, newHeadPosition);
                    replaceStoreValue(SIZE_KEY, size + 1);
                    lastStatistics = new AlgorithmStatisticsBuilder()
                            .setMaximumRequestAllowed(maximumRequestsPerPeriod)
                            .setPeriodRequestDone(size + 1)
                            .setTimeUntilNewRequestAreAllowed(timePeriodMillis)
                            .build();
                }
            }
            if (logger.isTraceEnabled())
            {
                logger.trace("<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            }
        }
        catch (ObjectStoreException e)
        {
            // Store failures surface as an unchecked MuleRuntimeException, so the throttle call
            // fails instead of reaching the accepting return.
            throw new MuleRuntimeException(e);
        }
        return true;
    }

    private Long getPositionValue(Long position) throws ObjectStoreException
    {
        return getObjectStore().retrieve(String.valueOf(position));
    }

    private long getTailPosition()
    {
        // The tail is the slot after the head; with no head stored, the fallback 0 makes it slot 1
        // when the maximum is above 1.
        return getNextPosition(retrieveValue(HEAD_KEY, 0L));
    }

    private long getHeadPosition()
    {
        // -1 marks an empty store and is the value doThrottling tests for.
        return retrieveValue(HEAD_KEY, -1L);
    }

    /**
     * Wraps around the ring: with a maximum of 3, positions go 0, 1, 2, 0, and -1 maps to 0.
     */
    private long getNextPosition(Long position)
    {
        if (position < (maximumRequestsPerPeriod - 1))
        {
            return position + 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public ThrottlingAlgorithmStatistics getStatistics() throws ThrottlingAlgorithmStatisticsNotSupported
    {
        // Nothing is recorded before the first doThrottling call, so statistics are refused until
        // then.
        if ( lastStatistics == null )
        {
            throw new ThrottlingAlgorithmStatisticsNotSupported( CoreMessages.createStaticMessage("algorithm statistics not supported without throttle being used"));
        }
        return lastStatistics;
    }
}
