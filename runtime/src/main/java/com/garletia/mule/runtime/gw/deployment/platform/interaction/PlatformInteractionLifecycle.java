package com.garletia.mule.runtime.gw.deployment.platform.interaction;

import org.mule.runtime.api.lifecycle.Disposable;

/**
 * A disposable component that could be use for the management of the interaction
 * with the platform.
 */
public interface PlatformInteractionLifecycle extends Disposable {
}
