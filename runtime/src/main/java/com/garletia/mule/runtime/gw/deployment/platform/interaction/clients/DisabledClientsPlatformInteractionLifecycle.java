/*
 * Clients lifecycle whose dispose does nothing, leaving no poller to stop.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.clients;

public class DisabledClientsPlatformInteractionLifecycle implements ClientsPlatformInteractionLifecycle {

  @Override
  public void dispose() {
    // no-op
  }
}
