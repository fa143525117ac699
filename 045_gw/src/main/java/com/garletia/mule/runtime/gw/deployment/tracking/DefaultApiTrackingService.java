/*
 * Records the outcome of polling for each gateway API and applies it to policies, cached
 * configuration and contract data. A successful track updates the API's tracking info and
 * analytics context, caches the policy set and SLAs, deploys the policies and stores the SLA
 * snapshot. On untrack, the delete configuration decides whether the API's cached configuration
 * and policies are dropped or the cached policies are redeployed. On a failed track, the API is
 * marked failed once and its cached policies are redeployed. The query methods filter the API
 * service's APIs by their current tracking state.
 */
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.client.adapter.ClientDtoAdapter;
import com.garletia.mule.runtime.gw.deployment.ApiService;
import com.garletia.mule.runtime.gw.deployment.contracts.ContractSnapshots;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.NoTrackingInfo;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class DefaultApiTrackingService implements ApiTrackingService {

    private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(DefaultApiTrackingService.class);

    private final ApiService apiService;
    private final PolicySetDeploymentService policySetDeploymentService;
    private final ApiConfigurationCache apiConfigurationCache;
    private final ContractSnapshots contractSnapshots;
    private final ContractService contractService;
    private final OnApiDeletedConfiguration onApiDeletedConfiguration;

    public DefaultApiTrackingService(ApiService apiService,
                                     PolicySetDeploymentService policySetDeploymentService,
                                     ApiConfigurationCache apiConfigurationCache,
                                     ContractSnapshots contractSnapshots,
                                     ContractService contractService,
                                     OnApiDeletedConfiguration onApiDeletedConfiguration) {
        this.apiService = apiService;
        this.policySetDeploymentService = policySetDeploymentService;
        this.apiConfigurationCache = apiConfigurationCache;
        this.contractSnapshots = contractSnapshots;
        this.contractService = contractService;
        this.onApiDeletedConfiguration = onApiDeletedConfiguration;
    }

    @Override
    public void apiTracked(ApiKey apiKey, TrackingInfo trackingInfo, PolicySet policySet, List<Sla> slas) {
        // An API unknown to apiService only skips the tracking-info and analytics update; the
        // cache, policy deployment and SLA snapshot below still run for the key.
        apiService.get(apiKey)
                .ifPresent(api -> {
                    api.updateTrackingInfo(trackingInfo);
                    apiService.updateAnalyticsApiContext(api, trackingInfo);
                });
        // The cache is written before policies are deployed, so a later untrack or failed track
        // can redeploy this same policy set from it.
        apiConfigurationCache.set(apiKey, policySet, slas);
        policySetDeploymentService.policiesForApi(apiKey, policySet);
        contractSnapshots.slas(apiKey, slas);
    }

    @Override
    public void apiUntracked(ApiKey apiKey) {
        // When blocking is configured, the cache entry and every deployed policy for the key are
        // removed. Otherwise the last cached policy set, if there is one, is deployed again so the
        // API keeps enforcing it.
        if (onApiDeletedConfiguration.shouldBlock()) {
            LOGGER.debug("API {} is not tracked anymore, it will be blocked.", apiKey);
            apiConfigurationCache.remove(apiKey);
            policySetDeploymentService.removeAll(apiKey);
        } else {
            LOGGER.debug("API {} is not tracked anymore, current policies will be kept.", apiKey);
            apiConfigurationCache.getPolicies(apiKey)
                    .ifPresent(policySet -> policySetDeploymentService.policiesForApi(apiKey, policySet));
        }
        // The API is marked untracked in both branches, after its policies have been handled.
        apiService.get(apiKey)
                .ifPresent(api -> api.updateTrackingInfo(NoTrackingInfo.untracked()));
    }

    public void apiTrackingFailed(ApiKey apiKey) {
        apiService.get(apiKey)
                .ifPresent(api -> {
                    // Repeated failures act only once: if the API is already in failed tracking,
                    // nothing happens. For example, two failed polls in a row redeploy policies on
                    // the first poll only.
                    if (!api.getTrackingInfo().isFailedTracking()) {
                        api.updateTrackingInfo(NoTrackingInfo.trackingFailed());
                        // Keeps the API running with the last policy set that was cached by a
                        // successful track.
                        apiConfigurationCache.getPolicies(apiKey)
                                .ifPresent(policySet -> policySetDeploymentService.policiesForApi(apiKey, policySet));
                    }

                });
    }
    
    @Override
    public List<Api> getTrackedApis() {
        return apiService.getApis().stream()
                .filter(this::isTracked)
                .collect(Collectors.toList());
    }
    
    public List<Api> getFailedTrackingApis() {
        return apiService.getApis().stream()
                .filter(api -> api.getTrackingInfo().isFailedTracking())
                .collect(Collectors.toList());
    }

    @Override
    public List<Api> getTrackedApisRequiringContracts() {
        // An API qualifies only if it is tracked and its key appears in
        // contractService.trackedApis(), which is fetched again for each API.
        return apiService.getApis().stream()
                .filter(api -> isTracked(api) && requiresContracts(api))
                .collect(Collectors.toList());
    }

    @Override
    public void clientsPolling(ApiKey apiKey, List<ClientDtoAdapter> clients) {
        // Client lists are stored per API key in the snapshots, alongside the SLAs set by
        // apiTracked.
        contractSnapshots.clients(apiKey, clients);
    }

    private boolean isTracked(Api api) {
        return api.getTrackingInfo().isTracked();
    }
    
    private boolean requiresContracts(Api api) {
        return contractService.trackedApis().contains(api.getKey());
    }
}
