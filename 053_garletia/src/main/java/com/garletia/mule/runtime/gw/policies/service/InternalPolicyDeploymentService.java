/*
 * Deploys and removes platform-internal policies on an API implementation, and rejects every other
 * lifecycle operation with InternalPolicyDeploymentException. Both deploy and undeploy first turn
 * the PolicyDefinition into a Policy through the injected PolicyFactory. They then do their work
 * inside ClassUtils.withContextClassLoader, using the API implementation's artifact class loader.
 * Deploy adds the policy template's descriptor together with a freshly built parametrization.
 * Undeploy removes the entry whose id buildParametrizationId derives from the same policy and
 * implementation.
 */
package com.garletia.mule.runtime.gw.policies.service;

import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.factory.PolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.util.ClassUtils;

import java.util.Collections;

import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports the management of platform defined internal policies. Only deployment and undeployment are supported.
 */
public class InternalPolicyDeploymentService implements TransactionalPolicyDeploymentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternalPolicyDeploymentService.class);

    private final PolicyFactory policyFactory;
    private final PolicyParametrizationFactory parametrizationFactory;
    private final PolicyParametrizationFactory policyParametrizationFactory = new PolicyParametrizationFactory();

    public InternalPolicyDeploymentService(PolicyFactory policyFactory) {
        this.policyFactory = policyFactory;
        this.parametrizationFactory = new PolicyParametrizationFactory();
    }

    @Override
    public void deploy(PolicyDefinition policyDefinition, Api api) {
        ApiImplementation apiImplementation = api.getImplementation();
        // This runs before the class-loader switch and outside the try, so a failure from the
        // factory propagates unwrapped and is not logged by this method.
        Policy policy = this.policyFactory.createFromPolicyDefinition(policyDefinition);
        ClassUtils.withContextClassLoader(apiImplementation.getArtifactClassloader(), () -> {
            LOGGER.debug("Deploying internal policy {} for {}", policyDefinition.getName(), api);
            try {
                PolicyTemplate policyTemplate = policy.getPolicyTemplate();
                PolicyParametrization policyParametrization = this.parametrizationFactory.create(
                        policy,
                        apiImplementation,
                        policyTemplate.getTemplateFile(),
                        null,
                        false,
                        Collections.emptyList());
                // The template descriptor and the parametrization built above are registered
                // together on the implementation.
                apiImplementation.addPolicy(policyTemplate.getTemplateDescriptor(), policyParametrization);
            } catch (Exception e) {
                // Only the message is logged here; the full cause travels in the exception thrown
                // next.
                LOGGER.error("Error deploying internal policy {} to API {}: {}", policyDefinition.getName(),
                        apiImplementation.getApiKey(), e.getMessage());
                // Any failure while building or adding the parametrization surfaces as this
                // runtime exception, with the original exception kept as its cause.
                throw new InternalPolicyDeploymentException("Unexpected error deploying internal policy", e);
            }
        });
    }

    /**
     * Reordering, updating and reverting are unsupported for internal policies; each of these
     * three methods throws unconditionally and changes nothing.
     */
    @Override
    public void updateOrder(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api api) {
        throw new InternalPolicyDeploymentException("Internal policies should not be reordered");
    }

    @Override
    public void update(PolicyDefinition oldPolicy, PolicyDefinition updatedPolicy, Api api) {
        throw new InternalPolicyDeploymentException("Internal policies should not be update");
    }

    @Override
    public void revertPolicy(PolicyDefinition policy, Api api) {
        throw new InternalPolicyDeploymentException("Internal policies should not be reverted");
    }

    @Override
    public void undeploy(PolicyDefinition policyDefinition, Api api) {
        ApiImplementation apiImplementation = api.getImplementation();
        Policy policy = this.policyFactory.createFromPolicyDefinition(policyDefinition);
        ClassUtils.withContextClassLoader(apiImplementation.getArtifactClassloader(), () -> {
            LOGGER.debug("Removing internal policy {} from {}", policyDefinition.getName(), api);
            // The entry is removed by the id that buildParametrizationId derives from the policy
            // and implementation; removePolicy's result is returned from the block and undeploy
            // ignores it.
            return apiImplementation.removePolicy(this.policyParametrizationFactory.buildParametrizationId(policy, apiImplementation));
        });
    }
}
