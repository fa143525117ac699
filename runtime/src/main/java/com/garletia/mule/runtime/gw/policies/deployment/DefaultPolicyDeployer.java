/*
 * Deploys, reorders and removes policies on an API's implementation. deploy and updateOrder both
 * run internalDeploy. internalDeploy saves the policy in the policy store, has the factory build a
 * parametrization from the stored config and encrypted-properties files, records the
 * parametrization id in a cache keyed by definition and API, and adds the policy to the
 * implementation. undeploy reads that cached id to remove the policy again. Deployment failures
 * come back as a status value rather than being thrown.
 */
package com.garletia.mule.runtime.gw.policies.deployment;

import static com.garletia.mule.runtime.gw.model.SplitModelPolicyTemplateKey.fromExchangeKey;

import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.SplitModelPolicyTemplateKey;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus.DeploymentStatus;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.notification.PolicyNotificationListenerSuppliers;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyParametrizationIdCache;
import com.garletia.mule.runtime.gw.policies.store.PolicyStore;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateException;

import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.slf4j.Logger;

public class DefaultPolicyDeployer implements PolicyDeployer {

  private static final org.slf4j.Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(DefaultPolicyDeployer.class);

  private final PolicyStore policyStore;
  private final PolicyNotificationListenerSuppliers notificationListenerManager;
  private final PolicyParametrizationFactory policyParametrizationFactory;
  /**
   * Maps each policy definition and API pair to the parametrization id added to the
   * implementation; internalDeploy fills it and undeploy reads and clears it.
   */
  private final DefaultPolicyParametrizationIdCache policyParamIdCache = new DefaultPolicyParametrizationIdCache();

  public DefaultPolicyDeployer(PolicyStore policyStore,
                               PolicyNotificationListenerSuppliers notificationListenerManager,
                               PolicyParametrizationFactory policyParametrizationFactory) {
    this.policyParametrizationFactory = policyParametrizationFactory;
    this.policyStore = policyStore;
    this.notificationListenerManager = notificationListenerManager;
  }


  @Override
  public PolicyDefinitionDeploymentStatus deploy(Policy policy, Api api) {
    // False marks a first deployment; the flag only reaches the parametrization factory.
    return internalDeploy(policy, false, api);
  }

  @Override
  public PolicyDefinitionDeploymentStatus updateOrder(Policy policy, Api api) {
    // Same path as deploy; only the reorder flag given to the parametrization factory differs.
    return internalDeploy(policy, true, api);
  }

  @Override
  public boolean undeploy(PolicyDefinition policyDefinition, Api api) {
    ApiImplementation implementation = api.getImplementation();
    // The id comes from the cache filled during deployment, not from the definition itself.
    final String parametrizationId = this.policyParamIdCache.get(policyDefinition, api);
    boolean removed = implementation.removePolicy(parametrizationId);
    // The cache entry is dropped only when the implementation reports a removal; otherwise it
    // stays and false is returned.
    if (removed) {
      policyParamIdCache.remove(policyDefinition, api);
      LOGGER.info("Policy {} un-applied from {} in application {}", policyDefinition.getName(), api, implementation.getArtifactName());
    }
    return removed;
  }


  private PolicyDefinitionDeploymentStatus internalDeploy(Policy policy, final boolean isPolicyReorder, final Api api) {
    PolicyDefinitionDeploymentStatus policyStatus;
    // Read before the try so both catch blocks can report the definition even when a later step
    // throws.
    PolicyDefinition policyDefinition = policy.getPolicyDefinition();
    try {

      policyDefinition = policy.getPolicyDefinition();
      ApiImplementation implementation = api.getImplementation();
      logApplyingPolicy(policyDefinition, api, implementation);
      PolicyParametrization parametrization = policyParametrization(policy, api, isPolicyReorder);
      // The id is cached before addPolicy runs, so undeploy can later find it by definition and
      // API.
      policyParamIdCache.store(policy, api, parametrization.getId());
      implementation.addPolicy(policy.getPolicyTemplate().getTemplateDescriptor(), parametrization);
      logAppliedPolicy(policyDefinition, api, implementation);

      policyStatus = new PolicyDefinitionDeploymentStatus(policyDefinition);
    } catch (PolicyTemplateException te) {
      // A template exception supplies its own deployment status; any other exception maps to
      // DEPLOYMENT_FAILED on the next branch.
      policyStatus = handleDeployException(policyDefinition, api, te.status(), te);
    } catch (Exception e) {
      policyStatus = handleDeployException(policyDefinition, api, DeploymentStatus.DEPLOYMENT_FAILED, e);
    }
    // No exception leaves this method; callers learn of a failure only through the returned
    // status.
    return policyStatus;
  }

  private PolicyDefinitionDeploymentStatus handleDeployException(PolicyDefinition policyDefinition, Api api,
                                                                 DeploymentStatus status, Exception e) {
    logDeploymentError(policyDefinition.getName(), api.getImplementation().getArtifactName(), e);
    return new PolicyDefinitionDeploymentStatus(policyDefinition, status, e);
  }

  private PolicyParametrization policyParametrization(Policy policy, Api api, final boolean isPolicyReorder) {
    PolicyDefinition policyDefinition = policy.getPolicyDefinition();
    ApiImplementation implementation = api.getImplementation();
    // The policy is stored first, and the config and encrypted-properties files are then fetched
    // from the store by policy name for the factory.
    policyStore.store(policy);
    return policyParametrizationFactory.create(policy,
                                               implementation,
                                               policyStore.getPolicyConfigFile(policyDefinition.getName()),
                                               policyStore.getEncryptedPropertiesFile(policyDefinition.getName()),
                                               isPolicyReorder,
                                               notificationListenerManager.supply(implementation, policyDefinition,
                                                                                  policy.getPolicyTemplate()
                                                                                      .getPolicySpecification()));
  }

  private void logApplyingPolicy(PolicyDefinition policyDefinition, Api api, ApiImplementation implementation) {
    // The version shown in the log is taken from the template key parsed as an exchange key.
    SplitModelPolicyTemplateKey key = fromExchangeKey(policyDefinition.getTemplateKey());
    LOGGER.debug("Applying policy {} {} to {} in application {}",
                 policyDefinition.getName(), key.versionInfo(), api, implementation.getArtifactName());
  }

  private void logAppliedPolicy(PolicyDefinition policyDefinition, Api api, ApiImplementation implementation) {
    SplitModelPolicyTemplateKey key = fromExchangeKey(policyDefinition.getTemplateKey());
    LOGGER.info("Applied policy {} {} to {} in application {}",
                policyDefinition.getName(), key.versionInfo(), api, implementation.getArtifactName());
  }

  private void logDeploymentError(String policyName, String appName, Exception e) {
    // The exception is passed as the last argument so the logger prints its stack trace.
    LOGGER.error("Error deploying policy " + policyName + " to application " + appName, e);
  }
}
