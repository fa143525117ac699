package com.garletia.mule.runtime.gw.deployment.replication;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.contracts.repository.ContractRepository;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.gw.policies.service.PolicySetDeploymentService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API configuration of a runtime that is not in a cluster, kept in memory: it starts from the online policies
 * stored on this runtime's file system, and an API whose contracts (SLAs) are stored but has no policies gets an empty
 * set.
 */
public class StandaloneApiConfigurationCache implements ApiConfigurationCache {

  private final PolicySetDeploymentService policySetDeploymentService;
  /**
   * Consulted only to learn whether SLAs are stored for an API that has no cached policies.
   */
  private ContractRepository contractRepository = new MapDBContractRepository();
  private final Map<ApiKey, PolicySet> policies = new ConcurrentHashMap<>();

  public StandaloneApiConfigurationCache(PolicySetDeploymentService policySetDeploymentService) {
    this.policySetDeploymentService = policySetDeploymentService;
  }

  @Override
  public void set(ApiKey apiKey, PolicySet policySet, List<Sla> slas) {
    policies.put(apiKey, policySet);
  }

  @Override
  public void remove(ApiKey key) {
    policies.remove(key);
  }

  @Override
  public Optional<PolicySet> getPolicies(ApiKey apiKey) {
    PolicySet policySet = policies.get(apiKey);
    if (policySet != null) {
      return Optional.of(policySet);
    }
    // A cached set wins. Otherwise stored SLAs yield an empty FILE_SYSTEM set, so such an API
    // counts as configured with zero policies. With neither, the result is empty.
    return contractRepository.containsSla(apiKey) ? Optional.of(fileSystemSet(Collections.emptyList())) : Optional.empty();
  }

  @Override
  public void initialise(ApiTrackingService apiTrackingService) {
    // Each stored set is marked FILE_SYSTEM and replaces any entry already cached under the same
    // key. The tracking service is not used.
    policySetDeploymentService.storedOnlinePoliciesByApi()
        .forEach((apiKey, policyDefinitions) -> policies.put(apiKey, fileSystemSet(policyDefinitions)));
  }

  private PolicySet fileSystemSet(List<PolicyDefinition> policyDefinitions) {
    return new PolicySet(policyDefinitions, PolicySet.PolicySetOrigin.FILE_SYSTEM);
  }
}
