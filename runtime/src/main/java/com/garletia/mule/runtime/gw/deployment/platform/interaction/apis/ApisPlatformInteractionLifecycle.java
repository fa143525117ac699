package com.garletia.mule.runtime.gw.deployment.platform.interaction.apis;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PrimaryNodeListener;

/**
 * The interaction with the platform for Apis.
 */
public interface ApisPlatformInteractionLifecycle extends PrimaryNodeListener, PlatformInteractionLifecycle {
}
