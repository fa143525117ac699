package com.garletia.mule.runtime.gw.deployment.replication;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.module.cluster.api.map.EntryEvent;
import com.garletia.mule.runtime.module.cluster.api.map.EntryListener;

import org.slf4j.Logger;

/**
 * Applies changes to the shared policies map on this node. When an entry is added or updated, its
 * policies and SLAs are deployed here. When an entry is removed, the API is untracked. Events that
 * this member fired itself are ignored, unless the cluster runs in client mode. In client mode
 * every event is handled, because local writes are not excluded there.
 */
public class DistributedPoliciesMapEntryListener implements EntryListener<String, DistributedApiConfigurationEntry> {

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(DistributedPoliciesMapEntryListener.class);
  private final ApiService apiService;
  private final ApiTrackingService apiTrackingService;
  private final PolicySetDeploymentService policySetDeploymentService;

  /**
   * When true, events are handled even when `isLocalMember` reports them as local.
   */
  private final boolean clusterIsClientMode;

  public DistributedPoliciesMapEntryListener(ApiService apiService, ApiTrackingService apiTrackingService,
                                             PolicySetDeploymentService policySetDeploymentService,
                                             boolean clusterIsClientMode) {
    this.apiService = apiService;
    this.apiTrackingService = apiTrackingService;
    this.policySetDeploymentService = policySetDeploymentService;
    this.clusterIsClientMode = clusterIsClientMode;
  }

  @Override
  public void entryAdded(EntryEvent<String, DistributedApiConfigurationEntry> entry) {
    ifDebug(() -> LOGGER.debug("Policies map entry added [{}] by {} [hashCode={}]", getApiKey(entry), entry.getAddressAsString(),
                               getConfigEntry(entry).hashCode()));
    // A member that wrote the entry has already applied it locally, so only remote writes, or all
    // writes in client mode, trigger deployment.
    if (clusterIsClientMode || !entry.isLocalMember()) {
      ifDebug(() -> LOGGER.debug("Storing map entry [{}] into map store as a backup", getApiKey(entry)));
      handleEntry(entry);
    }
  }

  @Override
  public void entryUpdated(EntryEvent<String, DistributedApiConfigurationEntry> entry) {
    ifDebug(() -> LOGGER.debug("Policies map entry updated [{}] by {} [hashCode={}]", getApiKey(entry), entry.getAddressAsString(),
                               getConfigEntry(entry).hashCode()));
    if (clusterIsClientMode || !entry.isLocalMember()) {
      ifDebug(() -> LOGGER.debug("Updating map entry [{}] into map store as a backup", getApiKey(entry)));
      handleEntry(entry);
    }
  }

  @Override
  public void entryRemoved(EntryEvent<String, DistributedApiConfigurationEntry> entry) {
    ifDebug(() -> LOGGER.debug("Policies map entry removed [{}].", getApiKey(entry)));
    if (clusterIsClientMode || !entry.isLocalMember()) {
      ifDebug(() -> LOGGER.debug("Removing map entry [{}] as the requester is not us.", getApiKey(entry)));
      // Only remote removals untrack the API here; a local removal just logs.
      apiTrackingService.apiUntracked(getApiKey(entry));
    } else {
      ifDebug(() -> LOGGER.debug("Local member fired the removal of [{}].", getApiKey(entry)));
    }
  }

  private ApiKey getApiKey(EntryEvent<String, DistributedApiConfigurationEntry> entry) {
    // Reverses the cache's key format: map key "42" becomes `ApiKey` 42. A non-numeric key would
    // throw `NumberFormatException`.
    return new ApiKey(Long.parseLong(entry.getKey()));
  }

  private DistributedApiConfigurationEntry getConfigEntry(EntryEvent<String, DistributedApiConfigurationEntry> entry) {
    return entry.getValue();
  }

  private void handleEntry(EntryEvent<String, DistributedApiConfigurationEntry> entry) {
    // For a deployed API, the policy set is applied and its contracts take the entry's SLAs. For
    // an API not deployed on this node, only the policy definitions are reconciled, since there
    // are no contracts to update.
    if (apiService.isDeployed(getApiKey(entry))) {
      policySetDeploymentService.policiesForApi(getApiKey(entry), getConfigEntry(entry).getPolicySet());
      apiService.get(getApiKey(entry)).get().getContracts().updateSlas(getConfigEntry(entry).getSlas());
    } else {
      policySetDeploymentService.conciliatePolicies(getApiKey(entry), getConfigEntry(entry).getPolicySet().getPolicyDefinitions());
    }
  }

  /**
   * Wraps debug calls so that their arguments, including the entry lookups and hash codes, are
   * computed only when debug logging is on.
   */
  private void ifDebug(Runnable closure) {
    if (LOGGER.isDebugEnabled())
      closure.run();
  }
}
