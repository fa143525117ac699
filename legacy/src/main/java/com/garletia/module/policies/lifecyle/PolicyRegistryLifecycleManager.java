/*
 * Hooks policy application and removal into the lifecycle of a policy registry, so that
 * initialising a registry applies its policy to the application and disposing it removes the
 * policy again. registerPhases keeps the default phases and then installs its own callbacks for
 * initialise and dispose, with plain registry callbacks for start and stop. The initialise
 * callback adds the registry to the context, updates the flows, notifies GateKeeper, optionally
 * updates the RAML and marks the flow source when the policy requires contracts. The dispose
 * callback runs the reverse steps. The initialise callback holds the dispose callback so that a
 * failed apply can undo its partial changes before the error is rethrown.
 */
package com.garletia.module.policies.lifecyle;

import com.garletia.gateway.logging.ArtifactAwareLogger;
import com.garletia.gateway.policies.PoliciesPropertiesUtils;
import com.garletia.module.endpoint.GatewayMessageSource;
import com.garletia.module.policies.config.spring.PolicyRegistry;
import com.garletia.module.policies.manager.MuleContextPoliciesHelper;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.config.spring.SpringRegistry;
import org.mule.config.spring.SpringRegistryLifecycleManager;
import org.mule.construct.Flow;
import org.mule.lifecycle.RegistryLifecycleCallback;
import org.mule.lifecycle.RegistryLifecycleManager;

public class PolicyRegistryLifecycleManager extends SpringRegistryLifecycleManager {

    private static final Logger LOGGER = LogManager.getLogger(PolicyRegistryLifecycleManager.class);

    public PolicyRegistryLifecycleManager(String id, SpringRegistry object, MuleContext muleContext) {
        super(id, object, muleContext);
    }

    protected void registerPhases()
    {
        // The defaults are registered first, and the puts below then replace the entries stored
        // under the same four phase names.
        super.registerPhases();
        // Built before the initialise callback because that callback calls it to roll back a
        // failed apply.
        DisposableCallback disposableCallback = new DisposableCallback(this);
        InitialisableCallback initialisableCallback = new InitialisableCallback(this, disposableCallback);
        callbacks.put("initialise", initialisableCallback);
        callbacks.put("start", new RegistryLifecycleCallback(this));
        callbacks.put("stop", new RegistryLifecycleCallback(this));
        callbacks.put("dispose", disposableCallback);
    }

    class DisposableCallback extends RegistryLifecycleCallback<PolicyRegistry> {

        public DisposableCallback(RegistryLifecycleManager registryLifecycleManager) {
            super(registryLifecycleManager);
        }

        @Override
        public void onTransition(String phaseName, PolicyRegistry registry) throws MuleException {

            // Each PolicyLifecycleAware object is told about the removal while the registry is
            // still attached to the context.
            for (PolicyLifecycleAware processor : registry.lookupObjects(PolicyLifecycleAware.class)) {
                processor.policyUnapplied(registry);
            }

            // The registry leaves the context before the flows are updated, so the flow update
            // runs with this policy no longer registered.
            muleContext.removeRegistry(registry);
            try {
                // A false result only produces warnings, and the dispose steps carry on.
                if (!InjectionUtils.updateFlowsForRegistry(muleContext, registry)) {
                    ArtifactAwareLogger.logInContext("There are no flows that match the policy criteria for the application " + muleContext.getConfiguration().getId(),
                            Level.WARN, LOGGER, muleContext.getExecutionClassLoader());
                    LOGGER.warn("There are no flows that match the policy criteria for the application " + muleContext.getConfiguration().getId());
                }

                if (PoliciesPropertiesUtils.doInjectTraits()) {
                    InjectionUtils.updateRaml(muleContext);
                }

                // If any step in this block throws a MuleException, it is logged and not rethrown,
                // so the dispose transition does not report failure to its caller.
                super.onTransition(phaseName, registry);
                ArtifactAwareLogger.logInContext("Policy " + registry.getPolicyDefinition().getName() + " was correctly un-applied", Level.INFO, LOGGER, muleContext.getExecutionClassLoader());
            } catch (MuleException me) {
                LOGGER.error("Error un-applying policy " + registry.getPolicyDefinition().getName(), me);
                ArtifactAwareLogger.logInContext("Error un-applying policy " + registry.getPolicyDefinition().getName() + ". Reason: " + me.getDetailedMessage(), Level.ERROR, LOGGER, muleContext.getExecutionClassLoader());
            } finally {
                // GateKeeper is told the policy was removed in every case, including a failed
                // removal or a runtime exception leaving this method.
                GateKeeper.instance().policyRemoved(registry.getPolicyDefinition(), muleContext);
            }
        }
    }

    class InitialisableCallback extends RegistryLifecycleCallback<PolicyRegistry> {

        /**
         * The same instance is registered for the dispose phase and is reused here to undo a
         * failed apply.
         */
        private DisposableCallback disposableCallback;
        public InitialisableCallback(RegistryLifecycleManager registryLifecycleManager, DisposableCallback disposableCallback) {
            super(registryLifecycleManager);
            this.disposableCallback = disposableCallback;
        }

        @Override
        public void onTransition(String phaseName, PolicyRegistry registry) throws MuleException {
            try {
                // A MuleException from the superclass transition leaves directly, with no
                // rollback, because the outer catch only handles RuntimeException.
                super.onTransition(phaseName, registry);
                // The registry is added only when it is not already among the context's applied
                // policy registries, which keeps a second initialise from adding a duplicate.
                if (!MuleContextPoliciesHelper.getAppliedPoliciesRegistries(muleContext).values().contains(registry)) {
                    muleContext.addRegistry(registry);
                }
                try {
                    // Unlike the dispose path, the result is ignored here, so a policy that
                    // matches no flows still counts as applied.
                    InjectionUtils.updateFlowsForRegistry(muleContext, registry);
                    GateKeeper.instance().policyApplied(registry.getPolicyDefinition(), muleContext);

                    if (PoliciesPropertiesUtils.doInjectTraits()) {
                        InjectionUtils.updateRaml(muleContext);
                    }

                    // This runs only after the flow update and the GateKeeper notice have
                    // succeeded.
                    updateContractsRequirements(muleContext, registry);

                    ArtifactAwareLogger.logInContext("Policy " + registry.getPolicyDefinition().getName() + " was correctly applied", Level.INFO, LOGGER, muleContext.getExecutionClassLoader());
                } catch (MuleException me) {
                    LOGGER.error("Error applying policy " + registry.getPolicyDefinition().getName(), me);
                    ArtifactAwareLogger.logInContext("Error applying policy " + registry.getPolicyDefinition().getName() + ". Reason: " + me.getDetailedMessage(), Level.ERROR, LOGGER, muleContext.getExecutionClassLoader());
                    // A RuntimeException raised while rolling back is only logged, so the original
                    // MuleException is the one the caller sees.
                    try {
                        disposableCallback.onTransition("dispose", registry);
                    } catch (RuntimeException re) {
                        LOGGER.warn("Error reverting changes made when trying to apply policy " + registry.getName() + ". Cause: " + re.getMessage());
                    }
                    throw me;
                }

            } catch (RuntimeException e) {
                // A RuntimeException from any step above, including the superclass transition,
                // triggers the same dispose-based rollback.
                try {
                    LOGGER.error("Error applying policy " + registry.getPolicyDefinition().getName() + ". Policy will be unapplied");

                    disposableCallback.onTransition("dispose", registry);
                } catch (RuntimeException re) {
                    LOGGER.warn("Error reverting changes made when trying to apply policy " + registry.getName() + ". Cause: " + re.getMessage());
                    ArtifactAwareLogger.logInContext("Error reverting changes made when trying to apply policy " + registry.getPolicyDefinition().getName() + ". Reason: " + re.getMessage(), Level.ERROR, LOGGER, muleContext.getExecutionClassLoader());
                }
                // The original exception is rethrown so that the initialise phase still fails.
                throw e;
            }
        }
    }

    /**
     * Marks the gateway source of the policy's flow with "_requiresContracts" = true when the
     * policy requires contracts; the method does nothing if there is no flow, no source or no such
     * requirement, and it never sets the flag to false.
     */
    private void updateContractsRequirements(MuleContext muleContext, PolicyRegistry policyRegistry)
    {
        Flow flow = policyRegistry.getFlowWithSource();
        if (flow != null)
        {
            GatewayMessageSource source = GatewayMessageSource.findSourceForFlowConstruct(flow, null, muleContext);
            if (source != null)
            {
                if (policyRegistry.getPolicyDefinition().isRequiresContracts())
                {
                    source.getProperties().put("_requiresContracts", true);
                }
            }
        }
    }

}
