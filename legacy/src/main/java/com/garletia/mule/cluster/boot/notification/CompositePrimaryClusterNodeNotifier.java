/*
 * Passes each primary-node notification to every listener registered at that moment, calling them
 * in registration order on the caller's thread.
 */
package com.garletia.mule.cluster.boot.notification;

import java.util.LinkedList;
import java.util.List;

public class CompositePrimaryClusterNodeNotifier implements PrimaryClusterNodeNotifier {

    private List<PrimaryClusterNodeListener> listeners = new LinkedList<PrimaryClusterNodeListener>();

    public void registerListener(PrimaryClusterNodeListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(PrimaryClusterNodeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyPrimaryClusterNode() {
        // If a listener throws, the loop stops, so the listeners after it are not notified.
        for (PrimaryClusterNodeListener listener : listeners) {
            listener.onNotification();
        }
    }
}
