/*
 * Chooses at construction between ExactRollingTimeFrameThrottlingAlgorithm and
 * TimeSlotRollingTimeFrameThrottlingAlgorithm, then forwards throttle, getStatistics and dispose
 * to that one delegate, which never changes afterwards.
 */
package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatisticsNotSupported;

import java.util.concurrent.locks.Lock;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.store.ObjectStore;

/**
 * Implements the "Rolling time frame" with maximum number of requests
 * component.
 * For more details on the time and space complexities check the
 * {@link TimeSlotRollingTimeFrameThrottlingAlgorithm} and {@link ExactRollingTimeFrameThrottlingAlgorithm}
 * implementations
 */
public class RequestPerRollingTimeFrameThrottlingAlgorithm implements ThrottlingAlgorithm
{
    private long timeSlotCount;
    private final ThrottlingAlgorithm delegate;

    public RequestPerRollingTimeFrameThrottlingAlgorithm(Lock lock, ObjectStore<Long> objectStore,
                                                         long maximumRequestsPerPeriod,
                                                         long timePeriodMillis, MuleContext muleContext)
    {
        // Because timeSlotCount is at least MAXIMUM_TIME_SLOTS, the first test holds only when
        // maximumRequestsPerPeriod is at or below that limit, and then the exact algorithm is
        // used.
        timeSlotCount = Math.max(maximumRequestsPerPeriod, TimeSlotRollingTimeFrameThrottlingAlgorithm.MAXIMUM_TIME_SLOTS);
        if (timeSlotCount <= TimeSlotRollingTimeFrameThrottlingAlgorithm.MAXIMUM_TIME_SLOTS)
        {
            delegate = new ExactRollingTimeFrameThrottlingAlgorithm(lock, objectStore, maximumRequestsPerPeriod, timePeriodMillis);
        }
        else
        {
            // Above the limit timeSlotCount equals the request maximum; integer division makes
            // this true when the period is less than twice that maximum, so 8000 ms over 5000
            // requests gives 1 and stays exact, while 60000 ms gives 12 and uses time slots.
            if (timePeriodMillis / timeSlotCount <= 1)
            {
                delegate = new ExactRollingTimeFrameThrottlingAlgorithm(lock, objectStore, maximumRequestsPerPeriod, timePeriodMillis);
            }
            else
            {
                delegate = new TimeSlotRollingTimeFrameThrottlingAlgorithm(lock, objectStore, maximumRequestsPerPeriod, timePeriodMillis);
            }
        }
        // Only a delegate implementing MuleContextAware receives the context.
        if (delegate instanceof MuleContextAware)
        {
            ((MuleContextAware)delegate).setMuleContext(muleContext);
        }
    }

    @Override
    public boolean throttle()
    {
        return delegate.throttle();
    }

    @Override
    public ThrottlingAlgorithmStatistics getStatistics() throws ThrottlingAlgorithmStatisticsNotSupported {
        // Can throw ThrottlingAlgorithmStatisticsNotSupported from the exact delegate before its
        // first throttle call.
        return delegate.getStatistics();
    }

    @Override
    public void dispose() {
        delegate.dispose();
    }
}
