/*
 * Connects primary-node election to Mule: when notified, it fires a ClusterNodeNotification
 * through the held MuleContext so that Mule's own notification listeners see the change.
 */
package com.garletia.mule.cluster.boot.notification;

import org.mule.api.MuleContext;
import org.mule.context.notification.ClusterNodeNotification;

public class MuleContextPrimaryClusterNodeListener implements PrimaryClusterNodeListener {

    private final MuleContext muleContext;

    public MuleContextPrimaryClusterNodeListener(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    public void onNotification() {
        muleContext.fireNotification(new ClusterNodeNotification("Becoming primary node", 1701));
    }
}
