package com.garletia.mule.runtime.gw.deployment.platform.interaction.apis;

import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.PrimaryNodePollerPlatformInteractionLifecycle;
import com.garletia.mule.runtime.gw.deployment.tracking.RetriableApiTracker;

/**
 * The APIs' interaction with the platform once the client connects: the APIs already deployed are tracked and the
 * tracker listens to later deployments; the primary node also polls the platform for changes to the tracked APIs.
 */
public class ApisPollerPlatformInteractionLifecycle extends PrimaryNodePollerPlatformInteractionLifecycle
    implements ApisPlatformInteractionLifecycle {

  private final ApiService apiService;
  private final RetriableApiTracker apiTracker;
  private boolean tracking;

  public ApisPollerPlatformInteractionLifecycle(GatewayApisPoller poller, boolean primaryNode, ApiService apiService,
                                                RetriableApiTracker apiTracker) {
    super(poller, primaryNode);
    this.apiService = apiService;
    this.apiTracker = apiTracker;
  }

  @Override
  public synchronized void onClientConnected() {
    // Tracking is set up on the first connection only. A reconnect neither adds the listener again
    // nor tracks the deployed APIs again.
    if (!tracking) {
      tracking = true;
      // The listener is added before the current APIs are walked, so an API that deploys in
      // between is not missed.
      apiService.addDeploymentListener(apiTracker);
      apiService.getApis().forEach(apiTracker::onApiDeploymentSuccess);
    }
    super.onClientConnected();
  }

  @Override
  public void dispose() {
    apiService.removeDeploymentListener(apiTracker);
    super.dispose();
  }
}
