/*
 * Callback that CompositePrimaryClusterNodeNotifier runs when the primary-node event fires.
 */
package com.garletia.mule.cluster.boot.notification;

public interface PrimaryClusterNodeListener {

    public void onNotification();
}
