/*
 * Apis lifecycle whose primary-node and dispose callbacks both do nothing.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.apis;

public class DisabledApisPlatformInteractionLifecycle implements ApisPlatformInteractionLifecycle {

  @Override
  public void primaryNode() {
    // no-op
  }

  @Override
  public void dispose() {
    // no-op
  }
}
