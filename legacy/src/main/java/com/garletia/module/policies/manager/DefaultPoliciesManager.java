/*
 * Applies, removes and updates policy definitions across the applications returned by the
 * DeploymentService. Whether a policy is present in an application is judged by
 * MuleContextPoliciesHelper, which looks up the policy registries in the application's context by
 * policy name. Applying builds a PolicyConfigurationBuilder into the application's MuleContext
 * under that application's class loader. Unapplying stops and disposes the policy registry and
 * removes it from the context. Applications whose MuleContext is null are skipped by every method
 * except getAppliedPolicies.
 */
package com.garletia.module.policies.manager;

import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.config.spring.PolicyRegistry;
import com.garletia.module.policies.context.PolicyConfigurationBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationException;
import org.mule.api.lifecycle.LifecycleException;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;
import org.mule.registry.AbstractRegistry;

public class DefaultPoliciesManager implements PoliciesManager {

    private final static Logger logger = Logger.getLogger(DefaultPoliciesManager.class);

    private final DeploymentService deploymentService;

    public DefaultPoliciesManager(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    @Override
    public void applyPolicy(PolicyDefinition policyDefinition) {
        // The match test and the already-applied test are done per application inside
        // applyPolicyToApplication.
        for (Application application : deploymentService.getApplications()) {
            if (application.getMuleContext() != null) {
                applyPolicyToApplication(policyDefinition, application);
            }
        }
    }

    private void applyPolicyToApplication(PolicyDefinition policyDefinition, Application application) {

        // Skipping policies whose name is already applied keeps repeated calls from building a
        // second registry for the same policy.
        if (policyDefinition.matches(application) &&
                !MuleContextPoliciesHelper.isApplied(application.getMuleContext(), policyDefinition.getName())) {
            long startTime = System.currentTimeMillis();
            // The context class loader is switched to the application's execution class loader so
            // that the configuration loads classes from that application; the finally block
            // restores it even when configure throws.
            ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(application.getMuleContext().getExecutionClassLoader());
                PolicyConfigurationBuilder builder = new PolicyConfigurationBuilder(policyDefinition);
                builder.configure(application.getMuleContext());

            } catch (ConfigurationException ce) {
                logger.error("Error setting up policy", ce);
            } catch (IOException ce) {
                logger.error("Error setting up policy", ce);
            } finally {
                Thread.currentThread().setContextClassLoader(originalClassLoader);
                if (logger.isDebugEnabled()) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    logger.debug("-=-- Policy " + policyDefinition.getPolicyName() + " applied to app " + application.getArtifactName() + " (took " + elapsedTime + "ms)");
                }
            }
        }
    }

    @Override
    public void unapplyPolicy(String policyName) {

        for (Application application : deploymentService.getApplications()) {
            // The registry is fetched again after isApplied, so the null check covers a registry
            // that is gone by the time of the second lookup.
            if (application.getMuleContext() != null && MuleContextPoliciesHelper.isApplied(application.getMuleContext(), policyName)) {

                PolicyRegistry policyRegistry = MuleContextPoliciesHelper.getAppliedPolicyRegistry(application.getMuleContext(), policyName);

                if (policyRegistry == null) {
                    logger.error("Policy cannot be found: " + policyName);
                    continue;
                }
                unnaplyPolicy(application.getMuleContext(), policyRegistry);
            }
        }
    }

    private void unnaplyPolicy(MuleContext muleContext, PolicyRegistry policyRegistry) {
        // A registry attached to no flows is only logged and returned from; it is not stopped,
        // disposed or removed from the context.
        if (policyRegistry.getFlows().isEmpty()) {
            logger.error("Policy " + policyRegistry.getName() + " has not been applied to any flow.");
            return;
        }

        try {
            // Each phase is checked before it is fired, so a registry that is already stopped or
            // disposed is not taken through that phase again.
            LifecycleManager registryLifecycleManager = ((AbstractRegistry)policyRegistry).getLifecycleManager();
            if (!registryLifecycleManager.isPhaseComplete("stop")) {
                registryLifecycleManager.fireLifecycle("stop");
            }
            if (!registryLifecycleManager.isPhaseComplete("dispose")) {
                policyRegistry.dispose();
            }
        } catch (LifecycleException le) {
            logger.warn("Error invoking stop and disposable phases on policy " + policyRegistry.getName());
        }
        muleContext.removeRegistry(policyRegistry);
    }

    @Override
    public void unapplyPolicies() {
        for (Application application : deploymentService.getApplications()) {
            if (application.getMuleContext() != null) {
                logger.info("Unapplying all policies from application " + application.getMuleContext().getConfiguration().getId());
                // The helper builds a new map on each call, so removing registries inside this
                // loop does not change the collection being iterated.
                for (PolicyRegistry policyRegistry : MuleContextPoliciesHelper.getAppliedPoliciesRegistries(application.getMuleContext()).values()) {
                    unnaplyPolicy(application.getMuleContext(), policyRegistry);
                }
            }
        }
    }

    @Override
    public void updatePolicy(PolicyDefinition policyDefinition) {
        for (Application application : deploymentService.getApplications()) {
            if (application.getMuleContext() == null) {
                continue;
            }
            // applyPolicy goes over all applications, not just this one; applications that already
            // carry the policy are skipped by its applied check.
            if (!MuleContextPoliciesHelper.isApplied(application.getMuleContext(), policyDefinition.getName())) {
                //new registry
                applyPolicy(policyDefinition);
            } else {
                PolicyRegistry policyRegistry = MuleContextPoliciesHelper.getAppliedPolicyRegistry(application.getMuleContext(), policyDefinition.getName());
                // When the definitions differ under equals, the policy is removed from every
                // application and applied again; when they are equal, only the stored definition
                // is updated.
                if (!policyRegistry.getPolicyDefinition().equals(policyDefinition)) {
                    logger.info("Updating policy " + policyDefinition.getName() + " from flows in application " + application.getMuleContext().getConfiguration().getId());
                    unapplyPolicy(policyDefinition.getName());
                    applyPolicy(policyDefinition);
                } else {
                    logger.info("Policy re-application for " + policyDefinition.getName() + " not needed. Scheduling database update for policy.");
                    policyRegistry.updatePolicyDefinition(policyDefinition);
                }
            }
        }
    }

    @Override
    public void applyPolicies(Collection<PolicyDefinition> policyDefinitions, String applicationName) {
        long startTime = System.currentTimeMillis();
        // An unknown application name applies nothing, but the timing is still logged when debug
        // is on.
        Application application = deploymentService.findApplication(applicationName);
        if (application != null) {
            for (PolicyDefinition policy : policyDefinitions) {
                applyPolicyToApplication(policy, application);
            }
        }
        if (logger.isDebugEnabled()) {
            long elapsedTime = System.currentTimeMillis() - startTime;
            logger.debug("-=- App " + applicationName + " policies applied (took " + elapsedTime + "ms)");
        }
    }

    @Override
    public Set<String> getAppliedPolicies(String applicationName) {
        Application application = deploymentService.findApplication(applicationName);
        if (application != null) {
            return MuleContextPoliciesHelper.getAppliedPolicies(application.getMuleContext());
        }
        // An unknown application gives null, while a known application with no policies gives an
        // empty set.
        return null;
    }

}
