package com.garletia.mule.runtime.gw.deployment.platform.interaction.clients;

import com.garletia.mule.runtime.gw.deployment.platform.interaction.PlatformInteractionLifecycle;

/**
 * The interaction with the platform for api clients.
 */
public interface ClientsPlatformInteractionLifecycle extends PlatformInteractionLifecycle {
}
