/*
 * Applies tracking and contract-polling results to three places: the Api objects held by
 * ApiService, the ApiConfigurationCache of policies and SLAs, and the policy deployment service.
 * Each update looks the API up by key and skips the Api object when the key is unknown. In
 * apiTracked and apiUntracked, the cache and policy changes still run in that case. The list
 * queries filter ApiService's current APIs on their tracking info and, for contracts, on
 * ContractService's tracked keys.
 */
package com.garletia.mule.runtime.gw.deployment.tracking;

import com.garletia.mule.runtime.gw.api.config.OnApiDeletedConfiguration;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.replication.ApiConfigurationCache;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.NoTrackingInfo;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;
import com.garletia.mule.runtime.gw.model.contracts.ShardContractsUpdate;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class DefaultApiTrackingService implements ApiTrackingService {
  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(DefaultApiTrackingService.class);

  private final ApiService apiService;
  private final PolicySetDeploymentService policySetDeploymentService;
  private final ApiConfigurationCache apiConfigurationCache;
  private final ContractService contractService;
  /**
   * Decides in apiUntracked whether an API the platform no longer has loses its policies or keeps
   * the cached ones.
   */
  private final OnApiDeletedConfiguration onApiDeletedConfiguration;

  public DefaultApiTrackingService(ApiService apiService,
                                    PolicySetDeploymentService policySetDeploymentService,
                                    ApiConfigurationCache apiConfigurationCache,
                                    ContractService contractService,
                                    OnApiDeletedConfiguration onApiDeletedConfiguration) {
    this.apiService = apiService;
    this.policySetDeploymentService = policySetDeploymentService;
    this.apiConfigurationCache = apiConfigurationCache;
    this.contractService = contractService;
    this.onApiDeletedConfiguration = onApiDeletedConfiguration;
  }

  @Override
  public void apiTracked(ApiKey apiKey, TrackingInfo trackingInfo, PolicySet policySet, List<Sla> slas) {
    // Only the Api object update depends on the key being known; the cache write and policy
    // deployment below always run.
    apiService.get(apiKey).ifPresent(api -> {
      api.updateTrackingInfo(trackingInfo);
      api.getImplementation().gatekeeperStatus().tracked();
      api.getContracts().updateSlas(slas);
    });
    // Caching the policy set and SLAs here is what lets apiUntracked and apiTrackingFailed later
    // redeploy the last known policies without asking the platform.
    this.apiConfigurationCache.set(apiKey, policySet, slas);
    this.policySetDeploymentService.policiesForApi(apiKey, policySet);
  }

  @Override
  public void apiUntracked(ApiKey apiKey) {

    // Blocking mode drops the cached configuration and every policy of the API. Otherwise the last
    // cached policy set is deployed again, and nothing is deployed when the cache holds none.
    if (onApiDeletedConfiguration.shouldBlock()) {
      LOGGER.debug("API {} is not tracked anymore, it will be blocked.", apiKey);
      this.apiConfigurationCache.remove(apiKey);
      this.policySetDeploymentService.removeAll(apiKey);
    } else {
      LOGGER.debug("API {} is not tracked anymore, current policies will be kept.", apiKey);
      this.apiConfigurationCache.getPolicies(apiKey).ifPresent(policySet -> this.policySetDeploymentService.policiesForApi(apiKey, policySet));
    }

    // Whichever branch ran, the API is then marked untracked in both its tracking info and its
    // gatekeeper status.
    apiService.get(apiKey).ifPresent(api -> {
      api.updateTrackingInfo(NoTrackingInfo.untracked());
      api.getImplementation().gatekeeperStatus().untracked();
    });
  }

  @Override
  public void apiTrackingFailed(ApiKey apiKey) {
    apiService.get(apiKey).ifPresent(api -> {
      // Repeated failures are ignored. Only the first one, while the info is not yet failed,
      // changes the info and redeploys cached policies, so retries don't redeploy each time.
      if (!api.getTrackingInfo().isFailedTracking()) {
        LOGGER.debug("Marking API tracking for {} as failed", apiKey);
        api.updateTrackingInfo(NoTrackingInfo.trackingFailed());
        this.apiConfigurationCache.getPolicies(apiKey).ifPresent(policySet -> this.policySetDeploymentService.policiesForApi(apiKey, policySet));
      }
    });
  }

  @Override
  public List<Api> getTrackedApis() {
    return apiService.getApis().stream().filter(this::isTracked).collect(Collectors.toList());
  }

  @Override
  public List<Api> getFailedTrackingApis() {
    return apiService.getApis().stream().filter(api -> api.getTrackingInfo().isFailedTracking()).collect(Collectors.toList());
  }

  @Override
  public List<Api> getTrackedApisRequiringContracts() {
    // Both conditions must hold; requiresContracts asks ContractService for its tracked keys once
    // per API.
    return apiService
        .getApis()
        .stream()
        .filter(api -> isTracked(api) && requiresContracts(api))
        .collect(Collectors.toList());
  }

  @Override
  public void clientsPolling(ApiKey apiKey, List<LightweightContract> contracts, String contractsEntityTag) {
    // Stores the entity tag before the contracts; an unknown key drops the whole update.
    apiService.get(apiKey).ifPresent(api -> {
      api.updateContractsTrackingInfo(contractsEntityTag);
      api.getContracts().updateLightweightContracts(contracts);
    });
  }
  @Override
  public void clientsPolling(ApiKey apiKey, ShardContractsUpdate shardContractsUpdate) {
    apiService.get(apiKey).ifPresent(api -> {
      api.updateContractsTrackingInfo(shardContractsUpdate.getManifestEtag());
      api.getContracts().updateShardedContracts(shardContractsUpdate);
    });
  }

  private boolean isTracked(Api api) {
    return api.getTrackingInfo().isTracked();
  }

  private boolean requiresContracts(Api api) {
    return contractService.trackedApis().contains(api.getKey());
  }
}
