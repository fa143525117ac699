package com.garletia.mule.throttling.policy;

import org.mule.api.MuleEvent;

/**
 * Report relevant notification events
 */
public interface AnalyticsNotifier {

    /**
     * Called when a message is discarded by throttling, passing the event that was dropped.
     */
    void notifyMessageDiscarded(MuleEvent muleEvent);

}
