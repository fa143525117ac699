package com.garletia.mule.runtime.module.cluster.internal.boot.notification;

import com.garletia.mule.runtime.module.cluster.api.notification.PrimaryClusterNodeListener;

import org.mule.runtime.api.notification.ClusterNodeNotification;
import org.mule.runtime.api.notification.NotificationDispatcher;

/**
 * This listener will dispatch a {@link ClusterNodeNotification} announcing that this node becomes the primary node when it is
 * notified.
 */
public class MuleContextPrimaryClusterNodeListener implements PrimaryClusterNodeListener {

  private final NotificationDispatcher notificationFirer;


  public MuleContextPrimaryClusterNodeListener(NotificationDispatcher notificationFirer) {
    this.notificationFirer = notificationFirer;
  }

  @Override
  public void onNotification() {
    // A new notification is dispatched on every call, so each time this node is told it became
    // primary, one more notification goes out. The action code is passed through as given.
    notificationFirer.dispatch(new ClusterNodeNotification("Becoming primary node",
                                                           1701));
  }

}
