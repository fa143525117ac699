/*
 * Gateway core extension that connects a policy store and a policy manager to application
 * deployment. initialiseCoreExtension picks a Hazelcast-backed distributed store when the cluster
 * extension supplies a Hazelcast manager, and a standalone store otherwise. It also registers a
 * store listener that forwards new, removed and changed policies to the manager. The store itself
 * is initialised and started lazily on the first successful deployment, under the composite policy
 * class loader. Each deployment then applies the stored valid policies and notifies the registered
 * ApiDeploymentListeners of the application's APIs, while undeployment force-removes those APIs
 * from the store.
 */
package com.garletia.module.policies;

import com.garletia.gateway.extension.GatewayEntitlementValidationCoreExtension;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.lifecyle.GateKeeper;
import com.garletia.module.policies.manager.DefaultPoliciesManager;
import com.garletia.module.policies.manager.PoliciesManager;
import com.garletia.module.policies.store.DistributedPoliciesStore;
import com.garletia.module.policies.store.PoliciesStore;
import com.garletia.module.policies.store.PoliciesStoreListener;
import com.garletia.module.policies.store.StandalonePoliciesStore;
import com.garletia.module.policies.store.entry.PolicyDefinitionEntry;
import com.garletia.mule.cluster.boot.ClusterCoreExtension;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.mule.MuleCoreExtensionDependency;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.PluginClassLoaderManager;
import org.mule.module.launcher.PluginClassLoaderManagerAware;
import org.mule.module.launcher.application.Application;

public class PoliciesCoreExtension extends GatewayEntitlementValidationCoreExtension implements PluginClassLoaderManagerAware
{

    private static final Logger LOGGER = Logger.getLogger(PoliciesCoreExtension.class);


    /**
     * Does nothing unless the inherited extensionLoaded flag is set. The context class loader is
     * swapped for the composite loader so policy classes from plugins resolve, and the finally
     * block restores the original even if applying or a listener throws.
     */
    public void onDeploymentSuccess(String artifactName) {
        if (extensionLoaded) {
            ClassLoader original = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(policyDefinitionClassLoaderHolder.getClassLoader());
                // Cheap unsynchronized check first; intialisePolicyStore repeats it under the lock
                // so concurrent deployments initialise the store at most once.
                if (!policyStoreInitialised) {
                    LOGGER.debug("Initialising policy store...");
                    long startTime = System.currentTimeMillis();
                    intialisePolicyStore();
                    long endTime = System.currentTimeMillis() - startTime;
                    LOGGER.debug("Policy store initialised (took " + endTime + "ms)");
                }
                // The ApiKeys returned here drive both the online filter below and the listener
                // notifications after applying.
                List<ApiKey> applicationApis = gateKeeper.stopTrackingFlowListeners(deploymentService.findApplication(artifactName));
                Collection<PolicyDefinitionEntry> policyDefinitionEntries = policiesStore.load();
                Collection<PolicyDefinition> policyDefinitionsToTryToApply = new ArrayList<PolicyDefinition>();
                for (PolicyDefinitionEntry policyDefinitionEntry : policyDefinitionEntries) {
                    // An online entry is kept only if its key is one of this application's APIs,
                    // while entries that are not online always reach the validity check. For
                    // example, an online entry for another application's API is skipped.
                    if (policyDefinitionEntry.isOnline() && !applicationApis.contains(policyDefinitionEntry.getKey())) {
                        continue;
                    }
                    for (PolicyDefinition policyDefinition : policyDefinitionEntry.getPolicyDefinitions()) {
                        /* don't even try to apply broken policies */
                        if (policyDefinition.isValid()) {
                            policyDefinitionsToTryToApply.add(policyDefinition);
                        }
                    }
                }
                // The whole filtered candidate set is handed to the manager in one call, together
                // with the artifact name.
                policiesManager.applyPolicies(policyDefinitionsToTryToApply,artifactName);
                /*we notify the ApiDeploymentListeners about each api of the application */
                for (ApiKey apiKey : applicationApis)
                {
                    // Every listener is told about every API, looping over APIs first; if a
                    // listener throws, the remaining notifications are skipped.
                    for (ApiDeploymentListener apiDeploymentListener : apiDeploymentListeners) {
                            apiDeploymentListener.onApiDeployment(apiKey);
                    }
                }
            } finally {
                Thread.currentThread().setContextClassLoader(original);
            }
        }
    }

    /**
     * Double-checked under synchronization. Initialise runs before start, and either failure is
     * wrapped in an unchecked exception, so the flag stays false and the next deployment tries
     * again.
     */
    private synchronized void intialisePolicyStore() {
        if (policyStoreInitialised) return;
        try {
            policiesStore.initialise();
            policiesStore.start();
        } catch (InitialisationException e) {
            throw new RuntimeException("Error initialising policy store", e);
        } catch (MuleException e) {
            throw new RuntimeException("Error starting policy store", e);
        }
        // Set only after both initialise and start have succeeded.
        policyStoreInitialised = true;
    }


    /**
     * Looks up the application being undeployed and force-removes each API that the gate keeper
     * reports for it, using that application's MuleContext.
     */
    public void onUndeploymentStart(String artifactName)
    {
        Application application = deploymentService.findApplication(artifactName);

        List<ApiKey> applicationApis = gateKeeper.getApplicationApis(application);
        LOGGER.debug("UndeploymentStart event fired, removing apis: " + applicationApis);
        //Removing all api policies in case that there's any.
        for (ApiKey applicationApi : applicationApis)
        {
            policiesStore.forceRemoveApi(applicationApi, application.getMuleContext());
        }
    }

    @Override
    public void onMuleContextConfigured(String artifactName, MuleContext context)
    {
        gateKeeper.injectServiceUnavailableProcessorOnTrackingFlows(context);
    }

    @Override
    public String getName()
    {
        return "API policies Extension";
    }

    private DeploymentService deploymentService;
    private PoliciesStore policiesStore;
    private PoliciesManager policiesManager;

    private ClusterCoreExtension clusterCoreExtension;

    /**
     * Shared with whichever store is created, so the store and deployments resolve policy classes
     * through the same cached composite loader.
     */
    private PolicyDefinitionClassLoaderHolder policyDefinitionClassLoaderHolder = new PolicyDefinitionClassLoaderHolder();

    private GateKeeper gateKeeper = GateKeeper.instance();

    /**
     * Volatile so the unsynchronized read in onDeploymentSuccess sees the write made inside the
     * synchronized initialiser.
     */
    private volatile boolean policyStoreInitialised;

    /**
     * Plain ArrayList, appended to by addApiDeploymentListener and iterated on each successful
     * deployment.
     */
    private List<ApiDeploymentListener> apiDeploymentListeners = new ArrayList<ApiDeploymentListener>();

    /**
     * Needs deploymentService and clusterCoreExtension set beforehand, since both are dereferenced
     * or passed on here. The manager is created before the store listener is registered, which is
     * why the listener can use the field directly.
     */
    @Override
    public void initialiseCoreExtension() throws InitialisationException
    {
        gateKeeper.setDeploymentService(deploymentService);
        gateKeeper.updateEnabledStatus();
        policiesManager = new DefaultPoliciesManager(deploymentService);
        HazelcastManager hazelcastManager = clusterCoreExtension.getHazelcastManager();
        // A null Hazelcast manager is taken as no cluster, so the standalone store is used.
        if (hazelcastManager != null) {
            LOGGER.info("Starting " + getName() + " in CLUSTERED mode");
            // Client mode is read from the Hazelcast manager and passed to the store along with
            // the shared class loader holder.
            policiesStore = new DistributedPoliciesStore(hazelcastManager, hazelcastManager.isClientModeEnabled(), policyDefinitionClassLoaderHolder);
        } else {
            LOGGER.info("Starting " + getName() + " in STANDALONE mode");
            policiesStore = new StandalonePoliciesStore(policyDefinitionClassLoaderHolder);
        }
        policiesStore.addListener(new PoliciesStoreListener()
        {

            @Override
            public void onNewPolicy(PolicyDefinition definition)
            {
                LOGGER.info("Applying " + definition.getName());
                policiesManager.applyPolicy(definition);
            }

            @Override
            public void onRemovedPolicy(String name)
            {
                LOGGER.info("Un-applying " + name);
                policiesManager.unapplyPolicy(name);
            }

            @Override
            public void onChangedPolicy(PolicyDefinition definition)
            {
                LOGGER.info("Updating " + definition.getName() + " as a change was detected on the policy");
                policiesManager.updatePolicy(definition);
            }
        });

    }

    /**
     * The store is disposed first, then every applied policy is removed. The null checks cover a
     * dispose that happens before initialiseCoreExtension assigned these fields.
     */
    @Override
    public void dispose()
    {
        if (policiesStore != null)
        {
            policiesStore.dispose();
        }
        if (policiesManager != null)
        {
            policiesManager.unapplyPolicies();
        }
    }

    @MuleCoreExtensionDependency
    public void setClusterCoreExtension(ClusterCoreExtension clusterCoreExtension)
    {
        this.clusterCoreExtension = clusterCoreExtension;
    }

    public PoliciesStore getPoliciesStore()
    {
        return policiesStore;
    }

    /**
     * Intentionally empty here: the store is started lazily by the first successful deployment.
     */
    @Override
    public void start() throws MuleException
    {

    }

    /**
     * Only stops the store; applied policies are left in place until dispose.
     */
    @Override
    public void stop() throws MuleException
    {
        if (policiesStore != null)
        {
            policiesStore.stop();
        }
    }

    public void setDeploymentService(DeploymentService deploymentService)
    {
        this.deploymentService = deploymentService;
    }

    public PoliciesManager getPoliciesManager()
    {
        return policiesManager;
    }

    /**
     * Forwarded to the holder, which throws IllegalStateException on its first getClassLoader call
     * if this was never set.
     */
    public void setPluginClassLoaderManager(PluginClassLoaderManager pluginClassLoaderManager) {
        policyDefinitionClassLoaderHolder.setPluginClassLoaderManager(pluginClassLoaderManager);
    }

    public PolicyDefinitionClassLoaderHolder getPolicyDefinitionClassLoaderHolder() {
        return policyDefinitionClassLoaderHolder;
    }

    public void addApiDeploymentListener(ApiDeploymentListener apiDeploymentListener)
    {
        apiDeploymentListeners.add(apiDeploymentListener);
    }
}
