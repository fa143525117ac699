package com.garletia.mule.runtime.gw.deployment.platform.interaction.keepalive;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PrimaryNodeListener;

/**
 * {@link PlatformInteractionLifecycle} && {@link PrimaryNodeListener}
 */
public interface KeepAlivePlatformInteractionLifecycle extends PrimaryNodeListener, PlatformInteractionLifecycle {

}
