package com.garletia.mule.runtime.gw.deployment.replication;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.contracts.repository.ContractRepository;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;
import com.garletia.mule.runtime.module.cluster.api.ClusterManager;
import com.garletia.mule.runtime.module.cluster.api.map.ClusterMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.lock.LockFactory;

/**
 * Keeps each API's policy set and SLAs in a cluster-wide map keyed by API id, shared across nodes.
 * `set` and `remove` write through to the map. `getPolicies` reads from it, falling back to the
 * contract repository. `initialise` reconciles the policies stored locally with the map under a
 * cluster lock. It then registers a listener so that changes made by other members are applied to
 * this node.
 */
public class DistributedApiConfigurationCache implements ApiConfigurationCache {

  private static final String HAZELCAST_GW_MAPS_PREFIX = "gateway-policies-map-*";
  /**
   * Strips the trailing "*" from the prefix and appends "policies", giving
   * "gateway-policies-map-policies".
   */
  private static final String POLICIES_MAP_NAME = HAZELCAST_GW_MAPS_PREFIX.substring(0, HAZELCAST_GW_MAPS_PREFIX.length() - 1)
      + "policies";

  private final ApiService apiService;
  private final PolicySetDeploymentService policySetDeploymentService;
  private final ClusterManager clusterManager;
  private final ContractRepository contractRepository;
  private final LockFactory lockFactory;
  private ClusterMap<String, DistributedApiConfigurationEntry> entries;

  public DistributedApiConfigurationCache(ApiService apiService, PolicySetDeploymentService policySetDeploymentService,
                                          LockFactory lockFactory, ClusterManager clusterManager,
                                          ContractRepository contractRepository) {
    this.apiService = apiService;
    this.policySetDeploymentService = policySetDeploymentService;
    this.lockFactory = lockFactory;
    this.clusterManager = clusterManager;
    // The map name is prefixed with the cluster id, so separate clusters never share entries.
    this.entries = clusterManager.getMap(getPoliciesMapName());
    this.contractRepository = contractRepository;
  }

  @Override
  public void set(ApiKey apiKey, PolicySet policySet, List<Sla> slas) {
    entries.put(getKey(apiKey), entry(policySet, slas));
  }

  @Override
  public void remove(ApiKey key) {
    entries.remove(getKey(key));
  }

  @Override
  public Optional<PolicySet> getPolicies(ApiKey apiKey) {
    // The map lookup is done twice, once to check and once to read. The Optional covers an entry
    // removed in between, which yields empty instead of a null set.
    if (entries.containsKey(getKey(apiKey))) {
      return safeGetEntry(apiKey).map(DistributedApiConfigurationEntry::getPolicySet);
    } else {
      // An API with no map entry but with SLAs in the contract repository still gets a policy set:
      // an empty file-system set. APIs with neither get empty.
      return contractRepository.containsSla(apiKey) ? Optional.of(fileSystemSet(Collections.emptyList())) : Optional.empty();
    }
  }

  @Override
  public void initialise(ApiTrackingService apiTrackingService) {
    // The stored online policies are read before the lock is taken, so the lock covers only the
    // map reconciliation.
    Map<ApiKey, List<PolicyDefinition>> initialPolicies = policySetDeploymentService.storedOnlinePoliciesByApi();

    // The lock has the same name as the map, so concurrent `initialise` calls on different nodes
    // reconcile one at a time.
    Lock lock = lockFactory.createLock(getPoliciesMapName());
    try {
      lock.lock();

      initialPolicies.forEach((apiKey, policyDefinitions) -> {
        // On the primary polling instance, only map entries that came from the platform override
        // local files. For a file-system entry, or no entry, the local policies are written to the
        // map.
        if (clusterManager.isPrimaryPollingInstance()) {
          if (entries.containsKey(getKey(apiKey)) && getEntry(apiKey).getPolicySet().isFromPlatform()) {
            policySetDeploymentService.conciliatePolicies(apiKey, getEntry(apiKey).getPolicySet().getPolicyDefinitions());
          } else
            entries.put(getKey(apiKey), entry(fileSystemSet(policyDefinitions), Collections.emptyList()));
        } else {
          // On other nodes, any existing map entry wins, whatever its origin. Local policies are
          // written only when the API has no entry yet.
          if (entries.containsKey(getKey(apiKey))) {
            policySetDeploymentService.conciliatePolicies(apiKey, getEntry(apiKey).getPolicySet().getPolicyDefinitions());
          } else
            entries.put(getKey(apiKey), entry(fileSystemSet(policyDefinitions), Collections.emptyList()));
        }
      });

      // The listener is registered while the lock is still held and after reconciliation, so the
      // writes made above are in place before it is attached.
      entries.addEntryListener(new DistributedPoliciesMapEntryListener(apiService, apiTrackingService, policySetDeploymentService,
                                                                       clusterManager.isClientModeEnabled()));
    } finally {
      lock.unlock();
    }
  }

  private String getKey(ApiKey apiKey) {
    // Map keys are the numeric API id as a decimal string; the listener parses them back with
    // `Long.parseLong`.
    return apiKey.id().toString();
  }

  private DistributedApiConfigurationEntry entry(PolicySet policySet, List<Sla> slas) {
    return new DistributedApiConfigurationEntry(policySet, slas);
  }

  private Optional<DistributedApiConfigurationEntry> safeGetEntry(ApiKey apiKey) {
    return Optional.ofNullable(entries.get(getKey(apiKey)));
  }

  private DistributedApiConfigurationEntry getEntry(ApiKey apiKey) {
    return entries.get(getKey(apiKey));
  }

  private PolicySet fileSystemSet(List<PolicyDefinition> policyDefinitions) {
    // Every policy set created here is marked as originating from the file system, which is what
    // the primary-node check in `initialise` tests against.
    return new PolicySet(policyDefinitions, PolicySet.PolicySetOrigin.FILE_SYSTEM);
  }

  private String getPoliciesMapName() {
    return clusterManager.getClusterId() + "_" + POLICIES_MAP_NAME;
  }
}
