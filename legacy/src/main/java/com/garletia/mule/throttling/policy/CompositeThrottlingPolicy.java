/*
 * Combines several throttling policies into one. throttle asks each member in insertion order and
 * stops at the first response that does not allow processing, so later members are not consulted
 * for that event. Statistics report the most restrictive member: the one with the fewest remaining
 * requests, with ties going to the longer renewal time. dispose is passed on to every member. The
 * member list starts from the constructor arguments and can grow through add.
 */
package com.garletia.mule.throttling.policy;

import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatistics;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatisticsNotSupportedException;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleEvent;

public class CompositeThrottlingPolicy implements ThrottlingPolicy {

    private List<ThrottlingPolicy> policies = new ArrayList<>();

    public CompositeThrottlingPolicy(ThrottlingPolicy... throttlingPolicies) {
        if (throttlingPolicies == null || throttlingPolicies.length == 0) {
            throw new IllegalArgumentException("At least one throttling policy is required");
        }
        for (ThrottlingPolicy policy : throttlingPolicies) {
            add(policy);
        }
    }

    @Override
    public ThrottlingResponse throttle(MuleEvent muleEvent) {
        // The constructor guarantees at least one member, so the loop runs and this null is always
        // replaced. When every member allows processing, the last member's response is returned.
        ThrottlingResponse response = null;
        for (ThrottlingPolicy policy : policies) {
            response = policy.throttle(muleEvent);
            if (!response.process()) {
                return response;
            }
        }
        return response;
    }

    @Override
    public ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException {
        // Example: remaining counts of 5 and 3 pick the 3. Two members with 3 remaining and
        // renewal times of 1000 and 4000 pick the 4000. A member that throws the not-supported
        // exception aborts the whole call.
        long currentMinimumRemaining = Long.MAX_VALUE;
        long currentMinimumRenewalTime = 0;
        ThrottlingPolicyStatistics currentStatitics = null;
        for (ThrottlingPolicy policy : policies) {
            ThrottlingPolicyStatistics statistics = policy.getStatistics();
            if (statistics.getRemainingPeriodRequests() < currentMinimumRemaining ||
                    ((statistics.getRemainingPeriodRequests() == currentMinimumRemaining) &&
                            (statistics.getRenewalTimeInMillis() > currentMinimumRenewalTime))) {
                currentMinimumRemaining = statistics.getRemainingPeriodRequests();
                currentMinimumRenewalTime = statistics.getRenewalTimeInMillis();
                currentStatitics = statistics;
            }
        }
        //it can't be null or we have some serious problem
        return currentStatitics;
    }

    @Override
    public void dispose() {
        for (ThrottlingPolicy policy : policies) {
            policy.dispose();
        }
    }

    public void add(ThrottlingPolicy throttlingPolicy) {
        if (throttlingPolicy == null) {
            throw new IllegalArgumentException("Throttling policy cannot be null");
        }
        policies.add(throttlingPolicy);
    }

    public List<ThrottlingPolicy> getPolicies() {
        // Returns a copy, so callers cannot change the member list through it.
        return new ArrayList<>(policies);
    }
}
