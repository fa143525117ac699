/*
 * Applies one throttling algorithm to each event. When the algorithm allows the request, the event
 * gets the process response. Otherwise it gets the configured exceeded response, which is discard
 * by default, and a throttling-exceeded notification is fired through the notification manager.
 * The exceeded flag limits notifications to one per run of exceeded calls unless
 * notifyEveryExceededRequest is set. Statistics are the algorithm's own, wrapped, and only when
 * enabled. ThrottlingPolicyBuilder sets the options right after construction.
 */
package com.garletia.mule.throttling.policy;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithmStatisticsNotSupported;
import com.garletia.mule.throttling.notification.api.ThrottlingExceededNotification;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatistics;
import com.garletia.mule.throttling.policy.api.ThrottlingPolicyStatisticsNotSupportedException;
import com.garletia.mule.throttling.policy.api.ThrottlingResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleEvent;
import org.mule.config.i18n.CoreMessages;
import org.mule.context.notification.ServerNotificationManager;

/**
 * Default implementation of {@link com.garletia.mule.throttling.policy.api.ThrottlingPolicy}.
 * It uses {@link com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm} associated to
 * it to control the throttling of the component.
 * <p/>
 */
public class SimpleThrottlingPolicy implements ThrottlingPolicy {

    protected transient Log logger = LogFactory.getLog(getClass());

    /**
     * A delay response here changes both what throttle returns and which notification kind is
     * fired.
     */
    private ThrottlingResponse onExceededThrottlingResponse = ThrottlingResponse.discardResponse();
    private ThrottlingAlgorithm throttlingAlgorithm;
    private boolean enableStatistics;
    private ServerNotificationManager notificationManager;
    private boolean notifyEveryExceededRequest;
    /**
     * Set after each exceeded call and cleared by the next allowed one. Without
     * notifyEveryExceededRequest, only the first exceeded call of a streak fires a notification.
     */
    private boolean policyIsCurrentlyExceeded;

    public SimpleThrottlingPolicy(ThrottlingAlgorithm throttlingAlgorithm, ServerNotificationManager notificationManager) {
        if (throttlingAlgorithm == null) {
            throw new IllegalStateException("throttling algorithm can not be null");
        }
        if (notificationManager == null) {
            throw new IllegalStateException("Notification Manager can not be null");
        }
        this.throttlingAlgorithm = throttlingAlgorithm;
        this.notificationManager = notificationManager;
    }

    @Override
    public ThrottlingResponse throttle(MuleEvent muleEvent) {
        // A true result from the algorithm means the request fits within the limit.
        boolean throttlingLimitNotRehached = throttlingAlgorithm.throttle();
        ThrottlingResponse throttlingResponse = null;
        if (!throttlingLimitNotRehached) {
            throttlingResponse = onExceededThrottlingResponse;
            // Example with notifyEveryExceededRequest off: the calls allowed, exceeded, exceeded,
            // allowed, exceeded fire notifications on the second and fifth calls only.
            if (notifyEveryExceededRequest || !policyIsCurrentlyExceeded) {
                // The notification kind follows the configured response: a delay response reports
                // a delayed message, and any other response reports a discarded one.
                if (onExceededThrottlingResponse.delay()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("About to send message throttling exceeded and message delayed notification");
                    }
                    notificationManager.fireNotification(ThrottlingExceededNotification.createMessageDelayedNotification(this));
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("About to send message throttling exceeded and message discarded notification");
                    }
                    notificationManager.fireNotification(ThrottlingExceededNotification.createMessageDiscardNotification(this));
                }
            }
            // Set only after the notification check, so the first exceeded call still sees the
            // previous state.
            policyIsCurrentlyExceeded = true;
        } else {
            policyIsCurrentlyExceeded = false;
            throttlingResponse = ThrottlingResponse.processResponse();
        }

        return throttlingResponse;
    }

    @Override
    public ThrottlingPolicyStatistics getStatistics() throws ThrottlingPolicyStatisticsNotSupportedException {
        // With statistics disabled, this fails before the algorithm is consulted.
        if (!enableStatistics) {
            throw new ThrottlingPolicyStatisticsNotSupportedException(CoreMessages.createStaticMessage(getClass().getName() + " does not allow statistics"));
        }
        try {
            return new ThrottlingPolicyStatistics(throttlingAlgorithm.getStatistics());
        } catch (ThrottlingAlgorithmStatisticsNotSupported throttlingAlgorithmStatisticsNotSupported) {
            throw new ThrottlingPolicyStatisticsNotSupportedException(throttlingAlgorithmStatisticsNotSupported);
        }
    }

    @Override
    public void dispose() {
        throttlingAlgorithm.dispose();
    }

    public void setEnableStatistics(boolean enableStatistics) {
        this.enableStatistics = enableStatistics;
    }

    /**
     * Returns this for chaining, unlike the other setters.
     */
    public SimpleThrottlingPolicy setOnExceededThrottlingResponse(ThrottlingResponse onExceededThrottlingResponse) {
        this.onExceededThrottlingResponse = onExceededThrottlingResponse;
        return this;
    }

    public void setNotifyEveryExceededRequest(boolean notifyEveryExceededRequest) {
        this.notifyEveryExceededRequest = notifyEveryExceededRequest;
    }

    public boolean isNotifyEveryExceededRequest() {
        return notifyEveryExceededRequest;
    }
}
