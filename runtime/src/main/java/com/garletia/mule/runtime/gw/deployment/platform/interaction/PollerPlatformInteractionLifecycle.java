/*
 * Ties a GatewayPoller to the platform client connection: the poller is scheduled each time a
 * connection is reported and shut down when this lifecycle is disposed.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction;

import com.garletia.mule.runtime.gw.client.provider.ApiPlatformClientConnectionListener;

public class PollerPlatformInteractionLifecycle implements PlatformInteractionLifecycle, ApiPlatformClientConnectionListener {

  protected final GatewayPoller poller;

  public PollerPlatformInteractionLifecycle(GatewayPoller poller) {
    this.poller = poller;
  }

  @Override
  public void onClientConnected() {
    poller.schedule();
  }

  @Override
  public void dispose() {
    poller.shutdown();
  }

}
