package com.garletia.mule.runtime.gw.deployment.platform.interaction;

/**
 * Notified when the current node becomes the primary node.
 */
public interface PrimaryNodeListener {

  /**
   * Called when the node in which this lifecycle is executed become the primary node.
   */
  void primaryNode();
}
