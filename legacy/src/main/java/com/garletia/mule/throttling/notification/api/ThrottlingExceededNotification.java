/*
 * Defines the server notification raised when a throttling policy is exceeded. It carries the
 * policy involved and an action code that tells whether the message was discarded or delayed.
 * Instances are built only through the two factory methods.
 */
package com.garletia.mule.throttling.notification.api;

import com.garletia.mule.throttling.policy.api.ThrottlingPolicy;

import org.mule.context.notification.CustomNotification;

/**
 * Notification that is fired when a throttling policy is exceeded and the message is discarded or delayed
 */
public class ThrottlingExceededNotification extends CustomNotification
{
    public static final int THROTTLING_EVENT_ACTION_START_RANGE = 105000;
    /**
     * The action codes sit just above the base: 105001 for discard and 105002 for delay.
     */
    public static final int MESSAGE_DISCARD_ACTION = THROTTLING_EVENT_ACTION_START_RANGE + 1;
    public static final int MESSAGE_DELAYED_ACTION = THROTTLING_EVENT_ACTION_START_RANGE + 2;

    /**
     * The action names are registered in a static block, so they are in place as soon as the class
     * is loaded.
     */
    static
    {
        registerAction("throttling policy exceeded and message discarded", MESSAGE_DISCARD_ACTION);
        registerAction("throttling policy exceeded and message delayed", MESSAGE_DELAYED_ACTION);
    }

    private final ThrottlingPolicy throttlingPolicy;

    private ThrottlingExceededNotification(ThrottlingPolicy throttlingPolicy, int action)
    {
        // No source object is passed to the notification; the policy is kept in its own field
        // instead.
        super(null, action);
        this.throttlingPolicy = throttlingPolicy;
    }
    
    public static ThrottlingExceededNotification createMessageDiscardNotification(ThrottlingPolicy throttlingPolicy)
    {
        return new ThrottlingExceededNotification(throttlingPolicy, MESSAGE_DISCARD_ACTION);
    }
    
    public static ThrottlingExceededNotification createMessageDelayedNotification(ThrottlingPolicy throttlingPolicy)
    {
        return new ThrottlingExceededNotification(throttlingPolicy, MESSAGE_DELAYED_ACTION);
    }

    public ThrottlingPolicy getThrottlingPolicy()
    {
        return throttlingPolicy;
    }
}
