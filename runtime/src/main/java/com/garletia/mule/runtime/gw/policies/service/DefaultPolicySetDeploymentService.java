/*
 * Coordinates how policy sets are applied to APIs. It narrows an incoming set to one API,
 * reconciles it against the tracker's online statuses, and notifies set listeners once no template
 * download has failed. API lifecycle hooks deploy matching offline policies from the store when an
 * API deploys, and drop tracked policies on undeployment or redeployment. Other methods bring the
 * policy store in line with a desired online list, group stored online policies by API, and delete
 * template assets that no stored policy uses. Change processing runs under a lock passed in by the
 * caller; listener notifications run outside it and swallow listener exceptions.
 */
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.retry.RunnableRetrier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionBuilder;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.lifecyle.PolicySetDeploymentListener;
import com.garletia.mule.runtime.gw.policies.service.detection.PolicyChangeProcessor;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateAssets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class DefaultPolicySetDeploymentService implements PolicySetDeploymentService {

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(DefaultPolicySetDeploymentService.class);

  private final RunnableRetrier<ApiKey> runnableRetrier;
  /**
   * Shared through the constructor, so callers holding the same lock are serialized with the
   * change processing done here.
   */
  private final ReentrantLock lock;
  private MultiplexingPolicyDeploymentService policyDeploymentService;
  private final PolicyDeploymentTracker policyDeploymentTracker;
  private final PolicyStore policyStore;
  private final PolicyTemplateStore policyTemplateStore;
  private final List<PolicySetDeploymentListener> deploymentListeners;
  private final ApiService apiService;

  public DefaultPolicySetDeploymentService(RunnableRetrier<ApiKey> policySetRetrier, MultiplexingPolicyDeploymentService policyDeploymentService, PolicyDeploymentTracker policyDeploymentTracker, PolicyStore policyStore, PolicyTemplateStore policyTemplateStore, ApiService apiService, ReentrantLock lock) {
    this.lock = lock;
    // Copy-on-write lets listeners register while a notification is iterating the list.
    this.deploymentListeners = new CopyOnWriteArrayList<>();
    this.runnableRetrier = policySetRetrier;
    this.policyDeploymentService = policyDeploymentService;
    this.policyDeploymentTracker = policyDeploymentTracker;
    this.policyStore = policyStore;
    this.policyTemplateStore = policyTemplateStore;
    this.apiService = apiService;
  }

  @Override
  public synchronized void policiesForApi(final ApiKey apiKey, PolicySet policySet) {
    // Filtering and specializing happen once, before scheduling, so every run of the task works on
    // the same API-specific set.
    final PolicySet apiPolicySet = apiPolicySet(apiKey, policySet);

    // The task is handed to the retrier under this API key. Throwing from it is how a run with
    // failed template downloads ends in failure instead of a completed notification.
    runnableRetrier.scheduleRetry(apiKey, () -> {
      logPoliciesForApi(apiKey, apiPolicySet);
      // Compares the tracker's current online statuses for the API with the desired definitions.
      // The lock is held so the comparison and its resulting deployments don't interleave with
      // other holders of the lock.
      atomically(() ->
              new PolicyChangeProcessor(policyDeploymentService).process(
                      policyDeploymentTracker.onlinePolicyStatuses(apiKey),
                      apiPolicySet.getPolicyDefinitions()));
      // Only statuses still tracked after processing are checked, and offline policies are ignored
      // because onlinePolicyStatuses filters them out.
      if (failedDownloadTemplates(apiKey).size() == 0) {
        notifyPolicySetDeployed(apiKey, apiPolicySet);
      } else {
        LOGGER.debug("Template download failed for API {} - Policies {}.", apiKey, names(failedDownloadTemplates(apiKey)));
        throw new RuntimeException("There are still failures in template downloading");
      }
    });
  }

  @Override
  public void removeAll(ApiKey apiKey) {
    LOGGER.debug("Removing all policies from API {}", apiKey);
    // Listeners are told before anything is undeployed; each definition the tracker drops is then
    // removed from the deployment service.
    notifyAllPoliciesRemoved(apiKey);
    List<PolicyDefinition> policiesToRemove = policyDeploymentTracker.apiRemoved(apiKey);
    policiesToRemove.forEach(policyDeploymentService::removePolicy);
  }

  public void onApiDeploymentSuccess(Api api) {
    // Every stored offline policy that lists this API is specialized to it and deployed as a new
    // policy.
    policyStore.offlinePolicies()
        .stream()
        .filter(policyDefinition -> policyDefinition.getApiKeys().contains(api.getKey()))
        .forEach(policyDefinition -> policyDeploymentService.newPolicy(specializeToApi(api.getKey(), policyDefinition)));
  }

  public void onApiUndeploymentStart(ApiImplementation implementation) {
    removeAll(implementation.getApiKey());
  }

  public void onApiRedeploymentStart(ApiImplementation implementation) {
    // Unlike onApiUndeploymentStart, this notifies listeners and clears tracking but does not pass
    // the dropped definitions to removePolicy.
    notifyAllPoliciesRemoved(implementation.getApiKey());
    policyDeploymentTracker.apiRemoved(implementation.getApiKey());
  }

  @Override
  public void addPolicyDeploymentListener(PolicySetDeploymentListener listener) {
    deploymentListeners.add(listener);
  }

  @Override
  public void conciliatePolicies(ApiKey apiKey, List<PolicyDefinition> desiredPolicies) {
    // Example: stored online policies A and B for this API, with desired B and C, removes A by
    // name and stores C. Membership uses PolicyDefinition equality.
    List<PolicyDefinition> actualPolicies = filterByApi(policyStore.onlinePolicies(), apiKey);
    actualPolicies.stream()
                  .filter(policyDefinition -> !desiredPolicies.contains(policyDefinition))
                  .forEach(policyDefinition -> policyStore.remove(policyDefinition.getName()));

    desiredPolicies.stream()
                   .filter(policyDefinition -> !actualPolicies.contains(policyDefinition))
                   .forEach(policyDefinition -> policyStore.store(policyDefinition));
  }

  @Override
  public void cleanUnusedTemplates() {
    // Template names come from every definition that load returns; any template asset whose name
    // none of them uses is deleted.
    final List<String> usedTemplateNames = policyStore.load().stream()
        .map(policyDefinition -> policyDefinition.getTemplateKey().getName())
        .distinct()
        .collect(Collectors.toList());

    policyTemplateStore.getAllTemplateAssets()
        .stream()
        .filter(assets -> !usedTemplateNames.contains(assets.getTemplateName()))
        .forEach(PolicyTemplateAssets::delete);
  }

  @Override
  public Map<ApiKey, List<PolicyDefinition>> storedOnlinePoliciesByApi() {
    // A policy that lists two APIs appears in both lists, so grouping P with keys X and Y maps X
    // to [P] and Y to [P].
    Map<ApiKey, List<PolicyDefinition>> groupedPolicies = new HashMap<>();

    policyStore.onlinePolicies()
        .forEach(policyDefinition -> policyDefinition.getApiKeys().forEach((apiKey) -> {
          groupedPolicies.putIfAbsent(apiKey, new ArrayList<>());
          groupedPolicies.get(apiKey).add(policyDefinition);
        }));
    return groupedPolicies;
  }

  private PolicySet apiPolicySet(ApiKey apiKey, PolicySet policySet) {
    final List<PolicyDefinition> apiDefinitions = policySet.getPolicyDefinitions()
        .stream()
        .filter(definition -> definition.getApiKeys().contains(apiKey))
        .map(definition -> specializeToApi(apiKey, definition))
        .collect(Collectors.toList());
    return new PolicySet(apiDefinitions, policySet.getOrigin());
  }

  /**
   * Rebuilds the definition through PolicyDefinitionBuilder with the given API key set on it.
   */
  private PolicyDefinition specializeToApi(ApiKey apiKey, PolicyDefinition definition) {
    return new PolicyDefinitionBuilder(definition).apiKey(apiKey).build();
  }

  private void logPoliciesForApi(ApiKey apiKey, PolicySet policySet) {
    if (LOGGER.isDebugEnabled()) {
      List<String> policyNames = policySet.getPolicyDefinitions().stream().map(PolicyDefinition::getName).collect(Collectors.toList());
      LOGGER.debug("Deploying policies {} from {} to API {}", policyNames, policySet.isFromPlatform() ? "Platform" : "File System", apiKey);
    }
  }

  private void notifyAllPoliciesRemoved(ApiKey apiKey) {
    // Each listener's exception is caught and logged with only its message, so one failing
    // listener cannot stop the rest or the caller.
    deploymentListeners.forEach(policyDeploymentListener -> {
      try {
        policyDeploymentListener.onPoliciesRemoved(apiKey);
      } catch (Exception e) {
        LOGGER.warn("Error on polices removed listener: {}", e.getMessage());
      }
    });
  }

  private void notifyPolicySetDeployed(ApiKey apiKey, PolicySet policySet) {
    deploymentListeners.forEach(policyDeploymentListener -> {
      try {
        // Listeners receive the latest status of each online policy for the API, as read from the
        // tracker at notification time.
        policyDeploymentListener.onPolicySetDeploymentCompleted(apiKey, policySet,
                policyDeploymentTracker.onlinePolicyStatuses(apiKey)
                                       .stream()
                                       .map(PolicyDeploymentStatus::getLatestPolicyStatus)
                                       .collect(Collectors.toList()));
      } catch (Exception e) {
        LOGGER.warn("Error on policy deployment completed listener: {}", e.getMessage());
      }
    });
  }

  private List<PolicyDefinition> filterByApi(List<PolicyDefinition> policyDefinitions, ApiKey apiKey) {
    return policyDefinitions.stream()
        .filter(policyDefinition -> policyDefinition.getApiKeys().contains(apiKey))
        .collect(Collectors.toList());
  }

  private List<String> names(List<PolicyDefinitionDeploymentStatus> policyDeploymentStatuses) {
    return policyDeploymentStatuses.stream()
        .map(status -> status.getPolicyDefinition().getName())
        .collect(Collectors.toList());
  }

  private List<PolicyDefinitionDeploymentStatus> failedDownloadTemplates(ApiKey apiKey) {
    return policyDeploymentTracker.onlinePolicyStatuses(apiKey)
            .stream()
            .map(PolicyDeploymentStatus::getLatestPolicyStatus)
            .filter(PolicyDefinitionDeploymentStatus::isTemplateDownloadFailed)
            .collect(Collectors.toList());
  }

  private void atomically(Runnable closure) {
    lock.lock();
    // The finally block releases the lock even when the closure throws, so a failed change run
    // cannot leave the lock held.
    try {
      closure.run();
    } finally {
      lock.unlock();
    }
  }
}
