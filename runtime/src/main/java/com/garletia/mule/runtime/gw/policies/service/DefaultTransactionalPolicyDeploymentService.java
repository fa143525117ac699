/*
 * Applies, reorders, replaces and removes policies on an API through a PolicyDeployer, and records
 * each outcome in a PolicyDeploymentTracker and a PolicyStore. Every entry point first resolves
 * the PolicyDefinition into a Policy via resolvePolicy; any factory failure there becomes an
 * UnresolvedPolicyException, which templateFailed records as a failure. Other results flow into
 * informSuccessfullyDeploy or informDeploymentFailure. Both replace the tracker entry for the
 * policy on that API and update the store's failure bookkeeping. update undeploys the old
 * definition before deploying the new one, tries to redeploy the old one on failure, and notifies
 * PolicyUpdateListeners before and after.
 */
package com.garletia.mule.runtime.gw.policies.service;

import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.DEPLOYMENT_FAILED;
import static com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus.REVERT_FAILED;

import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.deployment.PolicyDeployer;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateException;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * PolicyDeploymentService implementation in charge of notifying events, applying policies and unapplying policies. It has
 * the invariant (which may be affected by failures) that if a policy has a status in {#PolicyDeploymentTracker}
 * then it's applied, and not otherwise.
 */
public class DefaultTransactionalPolicyDeploymentService implements TransactionalPolicyDeploymentService {

    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(DefaultTransactionalPolicyDeploymentService.class);

    private final PolicyDeploymentTracker policyDeploymentTracker;
    private final PolicyStore policyStore;
    private final PolicyDeployer policyDeployer;
    private final PolicyFactory policyFactory;
    /**
     * Only update, also reached from updateOrder's fallback, notifies these listeners, in
     * registration order. It calls preUpdate once and then postUpdate once, unless a definition
     * fails to resolve.
     */
    private final List<PolicyUpdateListener> updateListeners;


    public DefaultTransactionalPolicyDeploymentService(PolicyDeploymentTracker policyDeploymentTracker,
                                                       PolicyStore policyStore, PolicyFactory policyFactory, PolicyDeployer policyDeployer) {

        this.policyDeployer = policyDeployer;
        this.policyDeploymentTracker = policyDeploymentTracker;
        this.policyStore = policyStore;
        this.policyFactory = policyFactory;
        this.updateListeners = new LinkedList<>();
    }

    public void addPolicyUpdateListener(PolicyUpdateListener listener) {
        this.updateListeners.add(listener);
    }


    public void deploy(PolicyDefinition policyDefinition, Api api) {
        try {
            // Deployer failures arrive as a non-success status rather than an exception. The
            // failure record has no applied status, so informDeploymentFailure stores the failing
            // definition itself in the PolicyStore.
            PolicyDefinitionDeploymentStatus status = this.policyDeployer.deploy(this.resolvePolicy(policyDefinition), api);
            if (status.isDeploymentSuccess()) {
                informSuccessfullyDeploy(status, api);
            } else {
                informDeploymentFailure(new PolicyDeploymentStatus(status, Optional.empty()), api);
            }
        } catch (UnresolvedPolicyException e) {
            // Resolution failed before anything was deployed; templateFailed records the failure
            // and keeps whatever applied status the tracker already had.
            templateFailed(e, api);
        }
    }

    /**
     * Updates the order of a policy in the chain. If the hot reorder fails, the policy is unapplied and reapplied to
     * change its order.
     */
    public void updateOrder(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api api) {
        try {
            // The hot reorder is tried first. On a non-success status the code falls back to
            // update, so the reorder becomes a full undeploy and redeploy, with a revert on
            // failure.
            PolicyDefinitionDeploymentStatus status = this.policyDeployer.updateOrder(this.resolvePolicy(updatedPolicy), api);
            if (status.isDeploymentSuccess()) {
                informSuccessfullyDeploy(status, api);
            } else {
                LOGGER.info("Hot Reorder Failed for policy {} in app {}, unapplying and reapplying policy to change the order.",
                        updatedPolicy.getName(), api.getImplementation().getArtifactName());
                this.update(oldPolicy, updatedPolicy, api);
            }
        } catch (UnresolvedPolicyException e) {
            templateFailed(e, api);
        }
    }

    public void update(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api api) {
        try {

            // Resolved before listeners run or anything is undeployed, so a definition that cannot
            // become a Policy leaves the old one applied through the outer catch.
            Policy policy = this.resolvePolicy(updatedPolicy);

            this.updateListeners.forEach(listener -> listener.preUpdate(api, oldPolicy, updatedPolicy));

            // The old definition leaves the deployer and tracker, and possibly the store, before
            // the new one is deployed; between these two calls this service has neither definition
            // deployed.
            undeploy(oldPolicy, api);

            PolicyDefinitionDeploymentStatus status = this.policyDeployer.deploy(policy, api);

            if (status.isDeploymentSuccess()) {
                informSuccessfullyDeploy(status, api);
                this.updateListeners.forEach(listener -> listener.postUpdate(api, new PolicyDeploymentStatus(status)));
            } else {
                // Clears whatever the failed deploy of the new definition left behind, then tries
                // to put the old definition back.
                this.undeploy(updatedPolicy, api);
                try {
                    PolicyDefinitionDeploymentStatus revertStatus = this.policyDeployer.deploy(
                            this.resolvePolicy(oldPolicy), api);

                    if (revertStatus.isDeploymentSuccess()) {
                        LOGGER.info("Successfully reverted {} in app {} to previous configuration.",
                                oldPolicy.getName(), api.getImplementation().getArtifactName());
                        // The revert worked, so the record keeps the failed status as latest and
                        // the revert status as applied. informDeploymentFailure then stores the
                        // old definition and records the failure against the new one.
                        PolicyDeploymentStatus deploymentStatus = new PolicyDeploymentStatus(status, Optional.of(revertStatus));

                        informDeploymentFailure(deploymentStatus, api);
                        this.updateListeners.forEach(listener -> listener.postUpdate(api, deploymentStatus));

                    } else {
                        LOGGER.error("Failed to revert {} in app {} to previous configuration.",
                                oldPolicy.getName(), api.getImplementation().getArtifactName());
                        // The revert also failed, so the new definition's status is relabelled
                        // REVERT_FAILED and keeps the original deploy exception. With no applied
                        // status, the updated definition is the one stored.
                        PolicyDefinitionDeploymentStatus deploymentStatus =
                                new PolicyDefinitionDeploymentStatus(status.getPolicyDefinition(),
                                        REVERT_FAILED, status.getException());
                        PolicyDeploymentStatus policyDeploymentStatus = new PolicyDeploymentStatus(deploymentStatus, Optional.empty());
                        informDeploymentFailure(policyDeploymentStatus, api);
                        this.updateListeners.forEach(listener -> listener.postUpdate(api, policyDeploymentStatus));

                    }
                } catch (UnresolvedPolicyException e) {
                    // The old definition could not be resolved for the revert; this path calls no
                    // postUpdate.
                    templateFailed(e, api);
                }
            }

        } catch (UnresolvedPolicyException e) {
            // Reached only when the updated definition fails to resolve, which happens before
            // preUpdate and undeploy have run.
            templateFailed(e, api);
            LOGGER.info("Error preemptively caught for update of policy {} in app {}. Previous policy configuration will remain applied.",
                    updatedPolicy.getName(), api.getImplementation().getArtifactName());
        }
    }

    @Override
    public void revertPolicy(PolicyDefinition policy, Api api) {
        LOGGER.info("The currently applied policy configuration for {} in app {} has become the target configuration configuration.", policy.getName(),
                api.getImplementation().getArtifactName());
        // Deploys nothing. It records the given definition as successfully applied with a fresh
        // status, which also clears any stored deployment failure for it.
        this.informSuccessfullyDeploy(new PolicyDefinitionDeploymentStatus(policy), api);
    }

    public void undeploy(PolicyDefinition policyDefinition, Api api) {
        // Order matters here. The tracker entry for this API goes first, so policyHasDeployments
        // reflects only the remaining APIs, and the definition leaves the store, keyed by name,
        // only when no API still tracks its id.
        this.policyDeployer.undeploy(policyDefinition, api);
        this.policyDeploymentTracker.policyRemoved(api.getKey(), policyDefinition.getId());
        if (!this.policyDeploymentTracker.policyHasDeployments(policyDefinition.getId())) {
            this.policyStore.remove(policyDefinition.getName());
        }
    }

    private Policy resolvePolicy(PolicyDefinition policyDefinition) throws UnresolvedPolicyException {
        Policy p;
        try {
            p = this.policyFactory.createFromPolicyDefinition(policyDefinition);
        } catch (PolicyTemplateException e) {
            // A PolicyTemplateException supplies its own deployment status, which is kept, while
            // any other exception becomes DEPLOYMENT_FAILED. Both carry the definition so the
            // caller can report it.
            throw new UnresolvedPolicyException(new PolicyDefinitionDeploymentStatus(policyDefinition,
                    e.status(), e));
        } catch (Exception e) {
            throw new UnresolvedPolicyException(new PolicyDefinitionDeploymentStatus(policyDefinition, DEPLOYMENT_FAILED, e));
        }
        return p;
    }

    private void templateFailed(UnresolvedPolicyException e, Api api) {
        PolicyDefinitionDeploymentStatus latestStatus = e.getStatus();
        String policyName = latestStatus.getPolicyDefinition().getName();
        String appName = api.getImplementation().getArtifactName();
        LOGGER.error("Error deploying policy " + policyName + " to application " + appName, e);

        // Carries forward the applied status of the previous tracker entry for this policy on the
        // API. As a result, informDeploymentFailure stores the still-applied definition rather
        // than the unresolved one.
        Optional<PolicyDefinitionDeploymentStatus> appliedStatus = this.policyDeploymentTracker
                .policyStatus(api.getKey(), latestStatus.getPolicyDefinition().getId())
                .flatMap(PolicyDeploymentStatus::getAppliedPolicyStatus);
        informDeploymentFailure(new PolicyDeploymentStatus(latestStatus, appliedStatus), api);
    }

    private void informSuccessfullyDeploy(PolicyDefinitionDeploymentStatus status, Api api) {
        // Removing before adding makes the new status take the place of any earlier one for this
        // policy on the API.
        this.policyDeploymentTracker.policyRemoved(api.getImplementation().getApiKey(), status.getPolicyDefinition().getId());
        this.policyDeploymentTracker.policyDeployed(api.getImplementation().getApiKey(), new PolicyDeploymentStatus(status));
        // Clears any failure stored earlier for this definition on this API.
        this.policyStore.cleanDeploymentFailure(status.getPolicyDefinition(), api.getKey());
    }

    private void informDeploymentFailure(PolicyDeploymentStatus status, Api api) {
        this.policyDeploymentTracker.policyRemoved(api.getImplementation().getApiKey(), status.getLatestPolicyStatus().getPolicyDefinition().getId());
        this.policyDeploymentTracker.policyDeployed(api.getImplementation().getApiKey(), status);
        // Stores the applied definition when one is known, otherwise the failing one. For example,
        // a failed update from A to B that reverted stores A, while a first deploy that failed
        // stores the failing definition.
        this.policyStore.store(status.getAppliedPolicyStatus().orElseGet(status::getLatestPolicyStatus)
                .getPolicyDefinition());

        // The failure itself is recorded against the latest definition, together with its
        // exception, on every call.
        this.policyStore.storeDeploymentFailure(status.getLatestPolicyStatus().getPolicyDefinition(),
                api.getKey(), status.getLatestPolicyStatus().getException());
    }

}
