package com.garletia.mule.runtime.gw.deployment.platform.interaction.apis;

import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTracker;

/**
 * A non disposable {@link ApisPlatformInteractionLifecycle} that registers the api tracker as deployment listener
 */
public class ApisFileSystemPlatformInteractionLifecycle implements ApisPlatformInteractionLifecycle {

  /**
   * Registration happens once at construction; dispose does not remove the tracker, so it stays
   * registered for the lifetime of the api service.
   */
  public ApisFileSystemPlatformInteractionLifecycle(ApiService apiService, ApiTracker apiTracker) {
    apiService.addDeploymentListener(apiTracker);
  }

  /**
   * Nothing extra is needed when becoming primary.
   */
  @Override
  public void primaryNode() {
    // no-op
  }

  @Override
  public void dispose() {
    // no-op
  }
}
