/*
 * Deploys internal policies by building a Policy from the definition, creating a parametrization
 * from its template, and adding it to the API implementation. Both deploy and undeploy run with
 * the application's artifact classloader as the context classloader. Undeploy removes the policy
 * by the parametrization id derived from the policy name and the implementation. Reordering is not
 * supported and always throws.
 */
package com.garletia.mule.runtime.gw.policies.deployment;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.PolicyDefinitionDeploymentStatus;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;

import java.util.Collections;

import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.api.util.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalPolicyDeployer implements PolicyDeployer {

  private static final Logger LOGGER = LoggerFactory.getLogger(InternalPolicyDeployer.class);

  private final PolicyFactory policyFactory;
  private final PolicyParametrizationFactory parametrizationFactory;

  public InternalPolicyDeployer(PolicyFactory policyFactory) {
    this.policyFactory = policyFactory;
    this.parametrizationFactory = new PolicyParametrizationFactory();
  }

  @Override
  public PolicyDefinitionDeploymentStatus deploy(PolicyDefinition policyDefinition, Api api) {
    ApiImplementation apiImplementation = api.getImplementation();
    // The Policy and its template come from the factory before the classloader switch; only
    // template use and registration run under the artifact loader.
    Policy policy = policyFactory.createFromPolicyDefinition(policyDefinition);

    // Template handling and policy registration run with the application's classloader, so they
    // resolve against the application's classes.
    ClassUtils.withContextClassLoader(apiImplementation.getArtifactClassloader(), () -> {
      LOGGER.debug("Deploying internal policy {} for {}", policyDefinition.getName(), api);
      try {
        final PolicyTemplate policyTemplate = policy.getPolicyTemplate();

        final PolicyParametrization policyParametrization = parametrizationFactory.create(policyDefinition, apiImplementation,
                                                                                         policyTemplate.getTemplateFile(), null,
                                                                                         false, Collections.emptyList());
        apiImplementation.addPolicy(policyTemplate.getTemplateDescriptor(), policyParametrization);
      } catch (Exception e) {
        LOGGER.error("Error deploying internal policy {} to API {}: {}", policyDefinition.getName(),
                     apiImplementation.getApiKey(), e.getMessage());
        // Errors are rethrown rather than turned into a failed status, so callers such as
        // DefaultTransactionalPolicyDeployer get an exception instead of a status whose
        // isDeploymentSuccess is false.
        throw new InternalPolicyDeploymentException("Unexpected error deploying internal policy", e);
      }
    });

    // This is reached only when no exception was thrown, so the returned status always reflects a
    // completed registration.
    return new PolicyDefinitionDeploymentStatus(policyDefinition);
  }

  @Override
  public PolicyDefinitionDeploymentStatus updateOrder(PolicyDefinition policy, Api api) {
    // With this delegate, the transactional updateOrder fails with this exception before it can
    // fall back to a full update.
    throw new InternalPolicyDeploymentException("Internal policies should not be reordered");
  }

  @Override
  public boolean undeploy(String policyName, Api api) {
    ApiImplementation apiImplementation = api.getImplementation();

    return ClassUtils.withContextClassLoader(apiImplementation.getArtifactClassloader(), () -> {
      LOGGER.debug("Removing internal policy {} from {}", policyName, api);
      // The id must match the one the parametrization was registered under in deploy; the boolean
      // from removePolicy is returned as is.
      return apiImplementation.removePolicy(parametrizationFactory.buildParametrizationId(policyName, apiImplementation));
    });
  }
}
