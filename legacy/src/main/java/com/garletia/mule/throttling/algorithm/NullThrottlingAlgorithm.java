package com.garletia.mule.throttling.algorithm;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;

/**
 * Dummy throttling algorithm that is always succeeding a throttle try.
 *
 * It is used when no throttling mechanism is required as a NullObject
 */
public class NullThrottlingAlgorithm implements ThrottlingAlgorithm
{

    /**
     * Always allows the request.
     */
    @Override
    public boolean throttle()
    {
        return true;
    }

    @Override
    public ThrottlingAlgorithmStatistics getStatistics() {
        // All-zero statistics, since no request is counted.
        return new AlgorithmStatisticsBuilder().build();
    }

    @Override
    public void dispose() {

    }
}
