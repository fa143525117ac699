/*
 * Base listener that turns API deployment, contract and policy-set events into updates of each
 * monitored API's GatekeeperStatusTracker. It calls unblockApi whenever the tracker reports
 * shouldUnblock. Deployment start calls blockApi. After that, contract loading and completed
 * policy sets feed the tracker until it allows unblocking. Subclasses decide which APIs are
 * monitored, which policy sets count, and how blocking and unblocking are done.
 */
package com.garletia.mule.runtime.gw.policies.lifecyle;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.gatekeeper.status.GatekeeperStatusTracker;
import com.garletia.mule.runtime.gw.notification.ApiContractsListener;
import com.garletia.mule.runtime.gw.notification.ApiDeploymentListener;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.service.PolicyUpdateListener;

import java.util.List;
import java.util.Optional;

public abstract class GateKeeper implements PolicySetDeploymentListener, ApiContractsListener,
    ApiDeploymentListener, PolicyUpdateListener {

    protected final ApiService apiService;

    public GateKeeper(ApiService apiService) {
        this.apiService = apiService;
    }

    @Override
    public void onPolicySetDeploymentCompleted(ApiKey apiKey, PolicySet policySet,
                                               List<PolicyDefinitionDeploymentStatus> deploymentStatuses) {
        // Only APIs that are monitored and currently blocked are handled; other events are
        // dropped.
        getBlockedMonitoredApi(apiKey).ifPresent(api -> {
            GatekeeperStatusTracker status = api.getImplementation().gatekeeperStatus();
            // If the origin is not valid, neither success nor failure is recorded, but
            // shouldUnblock is still checked below.
            if (validOrigin(policySet) && everyPolicySuccessfullyApplied(policySet.getPolicyDefinitions(), deploymentStatuses)) {
                status.policiesApplied();
            } else if (validOrigin(policySet)) {
                status.policyFailure();
            }
            if (status.shouldUnblock()) {
                unblockApi(api);
            }
        });
    }

    public void onContractsLoaded(ApiKey apiKey) {
        // Unlike policy-set events, this uses the monitored filter without the blocked filter.
        getMonitoredApi(apiKey).ifPresent(api -> {
            GatekeeperStatusTracker status = api.getImplementation().gatekeeperStatus();
            status.contractsAvailable();
            if (status.shouldUnblock()) {
                unblockApi(api);
            }
        });
    }

    @Override
    public void onContractsRequired(Api api) {
        if (isMonitored(api)) {
            api.getImplementation().gatekeeperStatus().contractsRequired();
        }
    }

    @Override
    public void onNoContractsRequired(Api api) {
        if (isMonitored(api)) {
            api.getImplementation().gatekeeperStatus().noContractsRequired();
        }
    }

    protected Optional<Api> getMonitoredApi(ApiKey apiKey) {
        return apiService.get(apiKey).filter(this::isMonitored);
    }

    protected Optional<Api> getBlockedMonitoredApi(ApiKey apiKey) {
        return getMonitoredApi(apiKey).filter(api -> api.getImplementation().gatekeeperStatus().isBlocked());
    }

    /**
     * Each definition needs a status with the same name that succeeded; extra statuses are ignored
     * and an empty definition list passes. With definitions A and B, where A succeeded and B
     * failed, the result is false.
     */
    protected boolean everyPolicySuccessfullyApplied(List<PolicyDefinition> policyDefinitions,
                                                     List<PolicyDefinitionDeploymentStatus> deploymentStatuses) {
        return policyDefinitions.stream()
                                .allMatch(policyDefinition -> deploymentStatuses.stream()
                                                                                .anyMatch(policyStatus -> policyDefinition
                                                                                    .getName()
                                                                                    .equals(policyStatus
                                                                                        .getPolicyDefinition()
                                                                                        .getName())
                                                                                    && policyStatus.isDeploymentSuccess()));
    }

    protected abstract boolean validOrigin(PolicySet policySet);

    protected abstract boolean isMonitored(Api api);

    protected abstract void blockApi(Api api);

    protected abstract void unblockApi(Api api);

    public void onApiDeploymentStart(Api api) {
        if (isMonitored(api)) {
            blockApi(api);
        }
    }

    protected boolean isHdp(Api api) {
        return api.getImplementation().isHdp();
    }

    protected boolean isBlocked(Api api) {
        return api.getImplementation().gatekeeperStatus().isBlocked();
    }

}
