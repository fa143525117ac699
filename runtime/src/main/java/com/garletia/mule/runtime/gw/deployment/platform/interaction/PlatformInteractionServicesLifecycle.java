package com.garletia.mule.runtime.gw.deployment.platform.interaction;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.apis.ApisPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.ClientsPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive.KeepAlivePlatformInteractionLifecycle;

/**
 * The gateway's interactions with the platform (APIs, clients, keep-alive) as one: told when this node becomes the
 * primary one, and disposed together.
 */
public class PlatformInteractionServicesLifecycle implements PrimaryNodeListener, PlatformInteractionLifecycle {

  private final ApisPlatformInteractionLifecycle apis;
  private final ClientsPlatformInteractionLifecycle clients;
  private final KeepAlivePlatformInteractionLifecycle keepAlive;

  public PlatformInteractionServicesLifecycle(ApisPlatformInteractionLifecycle apis,
                                              ClientsPlatformInteractionLifecycle clients,
                                              KeepAlivePlatformInteractionLifecycle keepAlive) {
    this.apis = apis;
    this.clients = clients;
    this.keepAlive = keepAlive;
  }

  @Override
  public void primaryNode() {
    apis.primaryNode();
    keepAlive.primaryNode();
  }

  @Override
  public void dispose() {
    apis.dispose();
    clients.dispose();
    keepAlive.dispose();
  }
}
