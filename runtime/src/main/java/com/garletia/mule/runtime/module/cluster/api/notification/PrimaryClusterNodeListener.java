package com.garletia.mule.runtime.module.cluster.api.notification;

/**
 * Told when this node becomes the primary node of the cluster.
 */
public interface PrimaryClusterNodeListener {

  void onNotification();
}
