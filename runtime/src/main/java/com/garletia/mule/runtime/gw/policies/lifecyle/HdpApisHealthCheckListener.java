/*
 * Gates hdp APIs without deploying any policy, only by changing the implementation's
 * gatekeeperStatus. A successful hdp API deployment marks the API blocked, and a later completed
 * policy set deployment unblocks it once every definition in the set has a matching successful
 * status. Non-hdp APIs and keys unknown to ApiService are ignored.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.notification.ApiContractsListener;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdpApisHealthCheckListener implements PolicySetDeploymentListener, ApiDeploymentListener, ApiContractsListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(HdpApisHealthCheckListener.class);
  protected final ApiService apiService;

  public HdpApisHealthCheckListener(ApiService apiService) {
    this.apiService = apiService;
  }

  public void onPolicySetDeploymentCompleted(ApiKey apiKey, PolicySet policySet,
                                             List<PolicyDefinitionDeploymentStatus> deploymentStatuses) {
    apiService.get(apiKey).ifPresent(api -> {
      // All three conditions are required, so only a currently blocked hdp API is unblocked, and a
      // partly failed policy set leaves it blocked.
      if (api.getImplementation().isHdp() && api.getImplementation().gatekeeperStatus().isBlocked() &&
          everyPolicySuccessfullyApplied(policySet.getPolicyDefinitions(), deploymentStatuses)) {
        LOGGER.info("Api policy set deployment on hdp complete, unblocking api: {}", apiKey.toString());
        api.getImplementation().gatekeeperStatus().unblocked();
      }
    });
  }

  /**
   * Same matching rule as GateKeeper.everyPolicySuccessfullyApplied, typed for
   * PolicyDefinitionDeploymentStatus; an empty definition list counts as fully applied.
   */
  private boolean everyPolicySuccessfullyApplied(List<PolicyDefinition> policyDefinitions,
                                                 List<PolicyDefinitionDeploymentStatus> deploymentStatuses) {
    return policyDefinitions.stream()
        .allMatch(policyDefinition -> deploymentStatuses.stream()
            .anyMatch(policyStatus -> policyDefinition.equals(policyStatus.getPolicyDefinition())
                && policyStatus.isDeploymentSuccess()));
  }

  /**
   * Only a successful deployment sets the block, so an hdp API whose deployment fails never gets a
   * gatekeeper status change from this listener.
   */
  public void onApiDeploymentSuccess(Api api) {
    if (api.getImplementation().isHdp()) {
      LOGGER.info("Api deployment on hdp proxy success, blocking api: " + api.getKey().toString());
      api.getImplementation().gatekeeperStatus().blocked(false);
    }
  }
}
