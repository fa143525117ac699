/*
 * Singleton policy that answers every event with the shared process response, so it never
 * throttles. It holds no state, so dispose does nothing, and asking for statistics always throws
 * the not-supported exception.
 */
package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleEvent;
import org.mule.config.i18n.CoreMessages;

public class AlwaysProcessThrottlingPolicy implements ThrottlingPolicy {

    private static AlwaysProcessThrottlingPolicy instance = new AlwaysProcessThrottlingPolicy();

    /**
     * The private constructor keeps the eagerly created instance the only one.
     */
    private AlwaysProcessThrottlingPolicy() {
    }

    @Override
    public ThrottlingResponse throttle(MuleEvent muleEvent) {
        return ThrottlingResponse.processResponse();
    }

    @Override
    public ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException {
        throw new ThrottlingPolicyStatisticsNotSupportedException(CoreMessages.createStaticMessage(getClass().getName() + " does not support policy statisctis"));
    }

    @Override
    public void dispose() {

    }

    public static AlwaysProcessThrottlingPolicy getInstance() {
        return instance;
    }
}
