/*
 * Sends one primary-node notification to every registered listener, in registration order.
 * Registration and removal change the same list that notifyPrimaryClusterNode walks.
 */
package com.garletia.mule.runtime.module.cluster.internal.boot.notification;

import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;

import java.util.LinkedList;
import java.util.List;

/**
 * {@link PrimaryClusterNodeNotifier} implementation that will notify several listeners.
 */
public class CompositePrimaryClusterNodeNotifier implements PrimaryClusterNodeNotifier {

  private List<PrimaryClusterNodeListener> listeners = new LinkedList<>();

  public void registerListener(PrimaryClusterNodeListener listener) {
    listeners.add(listener);
  }

  public void unregisterListener(PrimaryClusterNodeListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void notifyPrimaryClusterNode() {
    // Registering or unregistering from inside onNotification changes the list mid-loop and throws
    // ConcurrentModificationException. A listener that throws also stops the loop before later
    // listeners run.
    for (PrimaryClusterNodeListener listener : listeners) {
      listener.onNotification();
    }
  }

}
