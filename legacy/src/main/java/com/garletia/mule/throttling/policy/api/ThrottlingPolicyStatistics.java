/*
 * Read-only view of a policy's statistics. Every getter forwards to the wrapped algorithm
 * statistics object when called, and nothing is copied at construction.
 */
package com.garletia.mule.throttling.policy.api;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatistics;

/**
 * Holds a throttling policy's current statistics.
 * <p/>
 */
public class ThrottlingPolicyStatistics {

    private ThrottlingAlgorithmStatistics throttlingStatistics;

    public ThrottlingPolicyStatistics(ThrottlingAlgorithmStatistics throttlingStatistics) {
        this.throttlingStatistics = throttlingStatistics;
    }

    public long getPeriodRequestDone() {
        return throttlingStatistics.getPeriodRequestDone();
    }

    /**
     * CompositeThrottlingPolicy compares this value first when it chooses the most restrictive
     * member.
     */
    public long getRemainingPeriodRequests() {
        return throttlingStatistics.getRemainingPeriodRequests();
    }

    public long getMaximumRequestAllowed() {
        return throttlingStatistics.getMaximumRequestAllowed();
    }

    public long getRenewalTimeInMillis() {
        return throttlingStatistics.getRenewalTimeInMillis();
    }
}
