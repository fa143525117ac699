/*
 * Blocks and unblocks APIs by deploying and undeploying a placeholder gatekeeper policy through an
 * internally created PolicyDeployer. Removing an API's policies blocks it, and a completed policy
 * set deployment unblocks it when the subclass's shouldUnblock agrees, for which
 * everyPolicySuccessfullyApplied is available. For non-hdp APIs, deployment start registers a
 * GateKeeperMuleContextListener, given this gatekeeper, on the flow's Mule context. The blocked
 * flag on ApiImplementation is the state shared by both paths and is changed only after the
 * deployer call.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.deployment.ApiService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.OfflinePolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.deployment.InternalPolicyDeployer;
import com.garletia.mule.runtime.gw.policies.deployment.PolicyDeployer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleManifest;
import org.slf4j.Logger;

public abstract class GateKeeper implements PolicyDeploymentListener, ApiDeploymentListener {

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(GateKeeper.class);
  /**
   * The template version follows the running product version from MuleManifest, so the gatekeeper
   * template is resolved for the same runtime that deploys it.
   */
  private static final PolicyTemplateKey GATEKEEPER_POLICY_TEMPLATE_KEY =
      new PolicyTemplateKey("com.garletia.anypoint", "mule-gatekeeper-policy-template",
                            MuleManifest.getProductVersion());
  private static final String GATEKEEPER_POLICY_ID = "gatekeeper";

  protected final ApiService apiService;
  private final PolicyDeployer policyDeployer;

  public GateKeeper(ApiService apiService) {
    this.apiService = apiService;
    this.policyDeployer = new InternalPolicyDeployer();
  }

  public void onPolicySetDeploymentCompleted(ApiKey apiKey, PolicySet policySet,
                                             List<PolicyDeploymentStatus> deploymentStatuses) {
    // Keys that ApiService does not know are ignored, so events for untracked APIs neither block
    // nor unblock anything.
    apiService.get(apiKey).ifPresent(api -> {
      if (shouldUnblock(api, policySet, deploymentStatuses)) {
        unblockApi(api);
      }
    });
  }

  public void onPoliciesRemoved(ApiKey apiKey) {
    apiService.get(apiKey).ifPresent(this::blockApi);
  }

  /**
   * Hdp APIs get no context listener here; their gating is handled through gatekeeperStatus by
   * HdpApisHealthCheckListener.
   */
  public void onApiDeploymentStart(Api api) {
    if (!api.getImplementation().isHdp()) {
      MuleContext context = api.getImplementation().getFlow().getMuleContext();
      context.getNotificationManager().addListener(new GateKeeperMuleContextListener(api, this));
    }
  }

  /**
   * Subclasses define the unblock rule; unblockApi runs only when this returns true.
   */
  protected abstract boolean shouldUnblock(Api api, PolicySet policySet,
                                           List<PolicyDeploymentStatus> deploymentStatuses);

  protected boolean everyPolicySuccessfullyApplied(List<PolicyDefinition> policyDefinitions,
                                                   List<PolicyDeploymentStatus> deploymentStatuses) {
    // Each definition needs at least one status that equals it and reports success. For
    // definitions A and B with statuses A succeeded and B failed, B finds no match and the result
    // is false; an empty definition list gives true.
    return policyDefinitions.stream()
        .allMatch(policyDefinition -> deploymentStatuses.stream()
            .anyMatch(policyStatus -> policyDefinition.equals(policyStatus.getPolicyDefinition())
                && policyStatus.isDeploymentSuccess()));
  }

  protected void blockApi(Api api) {
    final ApiImplementation implementation = api.getImplementation();
    // This guard makes blocking idempotent, so a repeated removal event does not deploy a second
    // gatekeeper policy.
    if (!implementation.isBlocked()) {
      // The id is derived per API, e.g. an API id of 42 gives "gatekeeper-42", the same id
      // unblockApi later undeploys.
      final PolicyDefinition policyDefinition = new OfflinePolicyDefinition(getPolicyId(api), GATEKEEPER_POLICY_TEMPLATE_KEY,
                                                                            implementation.getApiKey(),
                                                                            new ArrayList<>(), 1,
                                                                            new PolicyConfiguration(Collections.emptyMap()));
      policyDeployer.deploy(policyDefinition, api);
      // The flag is set after deploy returns, so if deploy throws, the API stays marked unblocked.
      implementation.blocked();
      LOGGER.info("API {} is blocked (unavailable).", implementation.getApiKey());
    }
  }

  private String getPolicyId(Api api) {
    return GATEKEEPER_POLICY_ID + "-" + api.getKey().id();
  }

  private void unblockApi(Api api) {
    final ApiImplementation implementation = api.getImplementation();
    // Unlike blockApi, there is no blocked check here; undeploy and the flag reset run whenever
    // shouldUnblock returns true.
    policyDeployer.undeploy(getPolicyId(api), api);
    implementation.unblocked();
    LOGGER.info("API {} is now unblocked (available).", implementation.getApiKey());
  }
}
