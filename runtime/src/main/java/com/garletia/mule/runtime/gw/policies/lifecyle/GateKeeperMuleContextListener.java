/*
 * Listens on one application's MuleContext and blocks the API when that context begins starting.
 * It removes itself once the context has started, so it acts for only one startup, and other
 * notifications are ignored.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.model.Api;

import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.core.api.context.notification.MuleContextNotificationListener;

public class GateKeeperMuleContextListener implements MuleContextNotificationListener<MuleContextNotification> {

    private final Api api;
    private final BlockingGateKeeper gateKeeper;

    public GateKeeperMuleContextListener(Api api, BlockingGateKeeper gateKeeper) {
        this.api = api;
        this.gateKeeper = gateKeeper;
    }

    @Override
    public void onNotification(MuleContextNotification notification) {
        if (isMuleContextStarting(notification)) {
            gateKeeper.doBlockApi(api);
        } else if (isMuleContextStarted(notification)) {
            // Removal goes through the API's own context, the same one BlockingGateKeeper.blockApi
            // registered this listener with.
            api.getImplementation().getFlow().getMuleContext().getNotificationManager().removeListener(this);
        }
    }

    private boolean isMuleContextStarting(MuleContextNotification notification) {
        return MuleContextNotification.CONTEXT_STARTING == notification.getAction().getActionId();
    }

    private boolean isMuleContextStarted(MuleContextNotification notification) {
        return MuleContextNotification.CONTEXT_STARTED == notification.getAction().getActionId();
    }
}
