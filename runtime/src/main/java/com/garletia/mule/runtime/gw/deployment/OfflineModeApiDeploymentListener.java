package com.garletia.mule.runtime.gw.deployment;

import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;

/**
 * While the platform client is not connected, an API that deploys gets the policies the configuration cache holds for
 * it (those stored on the file system, or the cluster's).
 */
public class OfflineModeApiDeploymentListener implements ApiDeploymentListener {

  private final ApiConfigurationCache apiConfigurationCache;
  private final PolicySetDeploymentService policySetDeploymentService;

  public OfflineModeApiDeploymentListener(ApiConfigurationCache apiConfigurationCache,
                                          PolicySetDeploymentService policySetDeploymentService) {
    this.apiConfigurationCache = apiConfigurationCache;
    this.policySetDeploymentService = policySetDeploymentService;
  }

  @Override
  public void onApiDeploymentSuccess(Api api) {
    // Does nothing when the cache holds no policy set for the API's key. Otherwise the cached set
    // goes to the deployment service under that same key.
    apiConfigurationCache.getPolicies(api.getKey())
        .ifPresent(policySet -> policySetDeploymentService.policiesForApi(api.getKey(), policySet));
  }
}
