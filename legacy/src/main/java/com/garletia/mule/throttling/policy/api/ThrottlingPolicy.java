/*
 * Contract for deciding, per event, whether to process, delay or discard it, with optional
 * statistics and cleanup.
 */
package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleEvent;

public interface ThrottlingPolicy {

    ThrottlingResponse throttle(MuleEvent muleEvent);

    ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException;

    void dispose();
}
