/*
 * Blocks an API by deploying a gatekeeper policy made for that API through the transactional
 * deployer, and unblocks it by undeploying the same policy. Each change is recorded in the
 * implementation's GatekeeperStatusTracker. A block at deployment start is deferred: blockApi
 * registers a context listener, and that listener calls doBlockApi when the application's
 * MuleContext starts. An API is also blocked when its policies are removed, and optionally in
 * silent mode before a policy edit or after a failed revert. Unblocking is triggered by the base
 * class once the tracker reports it should unblock.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatusTracker;
import com.garletia.mule.runtime.gw.policies.OfflinePolicyDefinition;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.TransactionalPolicyDeploymentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleManifest;
import org.slf4j.Logger;
import org.slf4j.event.Level;

public abstract class BlockingGateKeeper extends GateKeeper {

    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(BlockingGateKeeper.class);

    /**
     * The template version is the running Mule product version, so the gatekeeper template always
     * matches the runtime.
     */
    private static final PolicyTemplateKey GATEKEEPER_POLICY_TEMPLATE_KEY = new PolicyTemplateKey("com.garletia.anypoint",
                                                                                                  "mule-gatekeeper-policy-template",
                                                                                                  MuleManifest.getProductVersion());
    /**
     * Combined with the API id in getPolicyId, so an API with id 42 gets "gatekeeper-42" and
     * deploy and undeploy address the same policy.
     */
    private static final String GATEKEEPER_POLICY_ID = "gatekeeper";

    private final TransactionalPolicyDeploymentService policyDeployer;
    /**
     * When true, postUpdate blocks the API if reverting a policy update failed.
     */
    private final boolean blockFailedRevert;
    /**
     * When true, preUpdate blocks the API before one of its policies is edited.
     */
    private final boolean blockEdit;

    public BlockingGateKeeper(ApiService apiService,
                              TransactionalPolicyDeploymentService policyDeployer,
                              boolean blockFailedRevert,
                              boolean blockEdit) {
        super(apiService);
        this.policyDeployer = policyDeployer;
        this.blockFailedRevert = blockFailedRevert;
        this.blockEdit = blockEdit;
    }

    @Override
    public void onPoliciesRemoved(ApiKey apiKey) {
        // Removing all policies re-blocks a monitored API with INFO logging; unknown keys and
        // unmonitored APIs are ignored.
        getMonitoredApi(apiKey).ifPresent(this::doBlockApi);
    }

    @Override
    protected boolean isMonitored(Api api) {
        // HDP APIs are never monitored, so no gatekeeper event blocks or unblocks them.
        return !isHdp(api);
    }

    @Override
    public void onPolicySetDeploymentCompleted(ApiKey apiKey, PolicySet policySet,
                                               List<PolicyDefinitionDeploymentStatus> deploymentStatuses) {
        // Only delegates, so the behaviour is the same as in GateKeeper.
        super.onPolicySetDeploymentCompleted(apiKey, policySet, deploymentStatuses);
    }

    @Override
    protected void blockApi(Api api) {
        // Nothing is deployed here; each call adds one more listener to the application's
        // notification manager, and the block happens when the context reports it is starting.
        MuleContext context = api.getImplementation().getFlow().getMuleContext();
        context.getNotificationManager().addListener(new GateKeeperMuleContextListener(api, this));
    }

    protected void doBlockApi(Api api) {
        doBlockApi(api, false);
    }

    private void doBlockApi(Api api, boolean silent) {
        // This guard makes repeated calls do nothing: there is no second deploy and no second
        // status change.
        if (!isBlocked(api)) {
            ApiImplementation implementation = api.getImplementation();
            GatekeeperStatusTracker gatekeeperStatus = implementation.gatekeeperStatus();
            PolicyDefinition policyDefinition = gatekeeperPolicyDefinition(api);
            // The policy is deployed before the tracker is marked blocked; if deploy throws, the
            // status is never set to blocked.
            policyDeployer.deploy(policyDefinition, api);
            gatekeeperStatus.blocked(silent);
            // The silent flag is also stored in the tracker, so unblockApi later logs at the same
            // level used here.
            Level level = silent ? Level.DEBUG : Level.INFO;
            LOGGER.atLevel(level).log("API {} is blocked (unavailable).", implementation.getApiKey());
        }
    }

    @Override
    protected void unblockApi(Api api) {
        ApiImplementation implementation = api.getImplementation();
        policyDeployer.undeploy(gatekeeperPolicyDefinition(api), api);
        // The level is read before unblocked() is called, so it reflects the tracker as it was
        // while the API was blocked.
        Level level = implementation.gatekeeperStatus().isSilent() ? Level.DEBUG : Level.INFO;
        implementation.gatekeeperStatus().unblocked();
        LOGGER.atLevel(level).log("API {} is now unblocked (available).", implementation.getApiKey());
    }

    @Override
    public void preUpdate(Api api, PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy) {
        // The block is silent and happens only if edits should block and the API is monitored and
        // not already blocked.
        if (blockEdit && isMonitored(api) && !isBlocked(api)) {
            LOGGER.debug("Applying Gatekeeper Policy to protect {} for edition of policy {} in application {}",
                         api,
                         oldPolicy.getName(),
                         api.getImplementation().getArtifactName());
            doBlockApi(api, true);
        }
    }

    @Override
    public void postUpdate(Api api, PolicyDeploymentStatus deploymentStatus) {
        // Reads the latest policy status; the API is blocked silently only when that revert failed
        // and the flag is on.
        if (blockFailedRevert && isMonitored(api) && !isBlocked(api) && isRevertFailed(deploymentStatus)) {
            doBlockApi(api, true);
        }
    }

    private boolean isRevertFailed(PolicyDeploymentStatus deploymentStatus) {
        return deploymentStatus.getLatestPolicyStatus().isRevertFailed();
    }

    /**
     * A new definition is built on each call, but its id and API key are the same every time, so
     * undeploy matches the policy deploy installed; it has no extra entries and an empty
     * configuration.
     */
    private PolicyDefinition gatekeeperPolicyDefinition(Api api) {
        ApiImplementation implementation = api.getImplementation();
        return new OfflinePolicyDefinition(
                                           getPolicyId(api),
                                           GATEKEEPER_POLICY_TEMPLATE_KEY,
                                           implementation.getApiKey(),
                                           new ArrayList<>(),
                                           1,
                                           new PolicyConfiguration(Collections.emptyMap()));
    }

    private String getPolicyId(Api api) {
        return GATEKEEPER_POLICY_ID + "-" + api.getKey().id();
    }

}
