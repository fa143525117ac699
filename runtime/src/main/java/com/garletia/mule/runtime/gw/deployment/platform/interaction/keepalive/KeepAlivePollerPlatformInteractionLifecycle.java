package com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.GatewayPoller;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PrimaryNodePollerPlatformInteractionLifecycle;

/**
 * The keep-alive interaction with the platform: the primary node sends the tracked APIs' keep-alive once the client
 * connects.
 */
public class KeepAlivePollerPlatformInteractionLifecycle extends PrimaryNodePollerPlatformInteractionLifecycle
    implements KeepAlivePlatformInteractionLifecycle {

  /**
   * Whether this node is the primary is passed up, and the parent uses it to decide whether the
   * poller runs on this node.
   */
  public KeepAlivePollerPlatformInteractionLifecycle(GatewayPoller poller, boolean primaryNode) {
    super(poller, primaryNode);
  }
}
