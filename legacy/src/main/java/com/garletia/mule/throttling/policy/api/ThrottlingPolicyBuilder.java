/*
 * Fluent builder that collects options for a SimpleThrottlingPolicy, which build creates and
 * configures in one step. The defaults are statistics off, the discard response on exceeded
 * limits, and one notification per streak of exceeded calls. The algorithm must be set before
 * build, because a null algorithm or notification manager makes the SimpleThrottlingPolicy
 * constructor throw IllegalStateException.
 */
package com.garletia.mule.throttling.policy.api;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.policy.SimpleThrottlingPolicy;

import org.mule.context.notification.ServerNotificationManager;

public class ThrottlingPolicyBuilder {

    private ThrottlingAlgorithm throttlingAlgorithm;
    private boolean statisticsEnabled;
    private ThrottlingResponse onExceededThrottlingResponse = ThrottlingResponse.discardResponse();
    private final ServerNotificationManager notificationManager;
    private boolean notifyEveryExceededRequest;

    public ThrottlingPolicyBuilder(ServerNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public ThrottlingPolicyBuilder setThrottlingAlgorithm(ThrottlingAlgorithm throttlingAlgorithm) {
        this.throttlingAlgorithm = throttlingAlgorithm;
        return this;
    }

    public ThrottlingPolicyBuilder enableStatistics() {
        statisticsEnabled = true;
        return this;
    }

    public ThrottlingPolicyBuilder disableStatistics() {
        statisticsEnabled = false;
        return this;
    }

    public ThrottlingPolicyBuilder setOnExceededThrottlingResponse(ThrottlingResponse onExceededThrottlingResponse) {
        this.onExceededThrottlingResponse = onExceededThrottlingResponse;
        return this;
    }

    /**
     * There is no matching method to switch this off. Once it is called, every exceeded request of
     * policies built afterwards fires a notification.
     */
    public ThrottlingPolicyBuilder notifyEveryExceededRequest() {
        this.notifyEveryExceededRequest = true;
        return this;
    }

    /**
     * Each call creates a new policy around the same algorithm instance, so policies built twice
     * share one algorithm, and disposing either one disposes it.
     */
    public ThrottlingPolicy build() {
        SimpleThrottlingPolicy simpleThrottlingPolicy = new SimpleThrottlingPolicy(throttlingAlgorithm, notificationManager);
        simpleThrottlingPolicy.setOnExceededThrottlingResponse(onExceededThrottlingResponse);
        simpleThrottlingPolicy.setEnableStatistics(statisticsEnabled);
        simpleThrottlingPolicy.setNotifyEveryExceededRequest(notifyEveryExceededRequest);
        return simpleThrottlingPolicy;
    }
}
