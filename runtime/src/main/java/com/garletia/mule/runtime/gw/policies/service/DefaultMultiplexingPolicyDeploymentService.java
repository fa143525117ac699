package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies each policy change to every deployed API the definition names, through the transactional deployment service;
 * APIs that are not deployed here are skipped.
 */
public class DefaultMultiplexingPolicyDeploymentService implements MultiplexingPolicyDeploymentService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMultiplexingPolicyDeploymentService.class);

  private final ApiService apiService;
  private final PolicyDeploymentTracker policyDeploymentTracker;
  private final TransactionalPolicyDeploymentService transactionalDeploymentService;

  public DefaultMultiplexingPolicyDeploymentService(ApiService apiService, PolicyDeploymentTracker policyDeploymentTracker,
                                                    TransactionalPolicyDeploymentService transactionalDeploymentService) {
    this.apiService = apiService;
    this.policyDeploymentTracker = policyDeploymentTracker;
    this.transactionalDeploymentService = transactionalDeploymentService;
  }

  @Override
  public void newPolicy(PolicyDefinition policyDefinition) {
    forEachApi(policyDefinition, api -> transactionalDeploymentService.deploy(policyDefinition, api));
  }

  @Override
  public void updatePolicy(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy) {
    // Uses the updated definition's APIs, so an API named only in the old definition gets no
    // update call.
    forEachApi(updatedPolicy, api -> transactionalDeploymentService.update(oldPolicy, updatedPolicy, api));
  }

  @Override
  public void revertPolicy(PolicyDefinition policy) {
    forEachApi(policy, api -> transactionalDeploymentService.revertPolicy(policy, api));
  }

  @Override
  public void reorderPolicy(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy) {
    // As with updates, only the APIs of the updated definition are reordered.
    forEachApi(updatedPolicy, api -> transactionalDeploymentService.updateOrder(oldPolicy, updatedPolicy, api));
  }

  @Override
  public void removePolicy(PolicyDefinition policyDefinition) {
    forEachApi(policyDefinition, api -> transactionalDeploymentService.undeploy(policyDefinition, api));
  }

  @Override
  public void removePolicyById(String policyId) {
    // Does nothing for an id the tracker does not know.
    policyDeploymentTracker.findById(policyId).ifPresent(this::removePolicy);
  }

  private void forEachApi(PolicyDefinition policyDefinition, Consumer<Api> change) {
    for (ApiKey apiKey : policyDefinition.getApiKeys()) {
      // An exception from a change stops the loop, so the APIs after it are left unchanged.
      apiService.get(apiKey).ifPresentOrElse(change,
                                             () -> LOGGER.debug("API {} of policy {} is not deployed, skipping it.", apiKey,
                                                                policyDefinition.getName()));
    }
  }
}
