/*
 * Exposes a PollerPlatformInteractionLifecycle as a clients lifecycle by forwarding connection
 * events and disposal to it, so a client connection schedules the wrapped poller and disposal
 * shuts it down.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.clients;

import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientConnectionListener;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PollerPlatformInteractionLifecycle;

public class ClientsPlatformInteractionLifecycleAdapter
    implements ClientsPlatformInteractionLifecycle, ApiPlatformClientConnectionListener {

  private PollerPlatformInteractionLifecycle lifecycle;

  public ClientsPlatformInteractionLifecycleAdapter(PollerPlatformInteractionLifecycle lifecycle) {
    this.lifecycle = lifecycle;
  }

  @Override
  public void onClientConnected() {
    lifecycle.onClientConnected();
  }

  @Override
  public void dispose() {
    lifecycle.dispose();
  }

}
