/*
 * Deploys, reorders, updates and removes policies through a delegate PolicyDeployer, then records
 * each outcome in the deployment tracker and the policy store. On success, the tracker entry for
 * the policy name is replaced and any stored failure is cleared. On failure, the tracker gets a
 * failure status, and the store keeps a definition plus the failure's exception. An update
 * undeploys the old definition before deploying the new one, and it redeploys the old one if the
 * new one fails. An undeploy drops the definition from the store once the tracker shows no
 * deployments of that name.
 */
package com.garletia.mule.runtime.gw.policies.deployment;

import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;

import java.util.Optional;

import org.slf4j.Logger;

public class DefaultTransactionalPolicyDeployer implements TransactionalPolicyDeployer {

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(DefaultTransactionalPolicyDeployer.class);

  private final PolicyDeploymentTracker policyDeploymentTracker;
  private final PolicyStore policyStore;

  private final PolicyDeployer policyDeployer;

  public DefaultTransactionalPolicyDeployer(PolicyDeploymentTracker policyDeploymentTracker, PolicyStore policyStore, PolicyDeployer policyDeployer) {
    this.policyDeployer = policyDeployer;
    this.policyDeploymentTracker = policyDeploymentTracker;
    this.policyStore = policyStore;
  }

  @Override
  public PolicyDefinitionDeploymentStatus deploy(PolicyDefinition policyDefinition, Api api) {
    // The delegate does the actual deployment; this method only records the result and returns it
    // unchanged.
    final PolicyDefinitionDeploymentStatus status = this.policyDeployer.deploy(policyDefinition, api);

    if (status.isDeploymentSuccess()) {
      informSuccessfullyDeploy(status, api);
    } else {
      // A first deploy has no earlier applied status, so the applied part is empty and the failed
      // definition itself is stored.
      informDeploymentFailure(new PolicyDeploymentStatus(status, Optional.empty()), api);
    }

    return status;
  }

  @Override
  public PolicyDefinitionDeploymentStatus updateOrder(PolicyDefinition policy, Api policiesApi) {
    return this.policyDeployer.updateOrder(policy, policiesApi);
  }


  @Override
  public void updateOrder(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api apis) {
    // A hot reorder through the delegate is tried first; only if it fails does the full
    // undeploy-and-redeploy path in update run.
    final PolicyDefinitionDeploymentStatus status = updateOrder(updatedPolicy, apis);

    if (status.isDeploymentSuccess()) {
      informSuccessfullyDeploy(status, apis);
    } else {
      LOGGER.info("Hot Reorder Failed for policy {} in app {}, unapplying and reapplying policy to change the order.", updatedPolicy.getName(), apis.getImplementation().getArtifactName());
      update(oldPolicy, updatedPolicy, apis);
    }
  }

  @Override
  public void update(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api apis) {
    // The old policy is gone before the new one is deployed, so the API has neither between these
    // steps.
    undeploy(oldPolicy.getName(), apis);

    final PolicyDefinitionDeploymentStatus status = this.policyDeployer.deploy(updatedPolicy, apis);

    if (status.isDeploymentSuccess()) {
      informSuccessfullyDeploy(status, apis);
    } else {
      // Any partial deployment of the updated definition is removed before the old definition is
      // redeployed under its own name.
      undeploy(updatedPolicy.getName(), apis);
      final PolicyDefinitionDeploymentStatus revertStatus = this.policyDeployer.deploy(oldPolicy, apis);

      if (revertStatus.isDeploymentSuccess()) {
        LOGGER.info("Successfully reverted {} in app {} to previous configuration.", oldPolicy.getName(), apis.getImplementation().getArtifactName());
        // The status carries both the failed attempt and the successful revert, so the store keeps
        // the old, actually applied definition while the failure is recorded against the updated
        // one.
        informDeploymentFailure(new PolicyDeploymentStatus(status, Optional.of(revertStatus)), apis);
      } else {
        LOGGER.error("Failed to revert {} in app {} to previous configuration, api will remain unprotected.", oldPolicy.getName(), apis.getImplementation().getArtifactName());
        informDeploymentFailure(new PolicyDeploymentStatus(status, Optional.empty()), apis);
      }
    }
  }

  @Override
  public void revertPolicy(PolicyDefinition policy, Api apis) {
    // Marks the policy as deployed in the tracker and store without calling the delegate, so
    // nothing is deployed to the API here.
    informSuccessfullyDeploy(new PolicyDefinitionDeploymentStatus(policy), apis);
  }

  @Override
  public boolean undeploy(String policyName, Api api) {
    final boolean result = this.policyDeployer.undeploy(policyName, api);
    this.policyDeploymentTracker.policyRemoved(api.getKey(), policyName);
    // The store entry is dropped only when no deployment of this name remains in the tracker; the
    // delegate's result is returned whether or not that happens.
    if(!this.policyDeploymentTracker.hasDeployments(policyName)) {
      this.policyStore.remove(policyName);
    }
    return result;
  }

  private void informSuccessfullyDeploy(PolicyDefinitionDeploymentStatus status, Api api) {
    // The earlier entry for this policy name is removed first, so the new status is not added
    // beside a stale one.
    this.policyDeploymentTracker.policyRemoved(api.getImplementation().getApiKey(), status.getPolicyDefinition().getName());
    this.policyDeploymentTracker.policyDeployed(api.getImplementation().getApiKey(), new PolicyDeploymentStatus(status));
    this.policyStore.cleanDeploymentFailure(status.getPolicyDefinition(), api.getKey());
  }

  private void informDeploymentFailure(PolicyDeploymentStatus status, Api api) {
    this.policyDeploymentTracker.policyRemoved(api.getImplementation().getApiKey(), status.getLatestPolicyStatus().getPolicyDefinition().getName());
    this.policyDeploymentTracker.policyDeployed(api.getImplementation().getApiKey(), status);
    // Stores the applied definition when a revert succeeded, otherwise the latest attempted one;
    // after a failed update with a good revert, this stores the old definition.
    this.policyStore.store(status.getAppliedPolicyStatus().orElseGet(status::getLatestPolicyStatus).getPolicyDefinition());
    // The failure and its exception are always recorded against the latest attempted definition.
    this.policyStore.storeDeploymentFailure(status.getLatestPolicyStatus().getPolicyDefinition(), api.getKey(), status.getLatestPolicyStatus().getException());
  }


}
