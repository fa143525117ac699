package com.garletia.mule.runtime.module.cluster.internal.boot.notification;

/**
 * Notifies interested parties when this node becomes the primary cluster node.
 */
public interface PrimaryClusterNodeNotifier {

  /**
   * Notify the listeners about the primary notification.
   */
  void notifyPrimaryClusterNode();
}
