/*
 * Singleton policy that answers every event with the shared discard response, so it never lets a
 * message through. It holds no state, so dispose does nothing, and asking for statistics always
 * throws the not-supported exception.
 */
package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleEvent;
import org.mule.config.i18n.CoreMessages;

public class AlwaysDiscardThrottlingPolicy implements ThrottlingPolicy {

    private static AlwaysDiscardThrottlingPolicy instance = new AlwaysDiscardThrottlingPolicy();

    /**
     * The private constructor keeps the eagerly created instance the only one.
     */
    private AlwaysDiscardThrottlingPolicy() {
    }

    @Override
    public ThrottlingResponse throttle(MuleEvent muleEvent) {
        return ThrottlingResponse.discardResponse();
    }

    @Override
    public ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException {
        throw new ThrottlingPolicyStatisticsNotSupportedException(CoreMessages.createStaticMessage(getClass().getName() + " does not support policy statisctis"));
    }

    @Override
    public void dispose() {

    }

    public static AlwaysDiscardThrottlingPolicy getInstance() {
        return instance;
    }
}
