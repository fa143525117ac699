/*
 * Keep-alive lifecycle for when keep-alive is off: disposing and becoming the primary node both do
 * nothing.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive;

public class DisabledKeepAlivePlatformInteractionLifecycle implements KeepAlivePlatformInteractionLifecycle {

  @Override
  public void dispose() {

  }

  @Override
  public void primaryNode() {
    // no op
  }
}
