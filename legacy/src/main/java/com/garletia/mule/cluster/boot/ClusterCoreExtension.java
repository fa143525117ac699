package com.garletia.mule.cluster.boot;

import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManagementFactory;
import com.garletia.licm.feature.Feature;
import com.garletia.licm.feature.FeatureValidator;
import com.garletia.mule.cluster.boot.notification.MuleContextPrimaryClusterNodeListener;
import com.garletia.mule.cluster.boot.notification.PrimaryClusterNodeListener;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.cluster.hazelcast.HazelcastObjectStoreFactory;
import com.garletia.mule.cluster.hazelcast.vm.ClusterQueueManager;
import com.garletia.mule.config.i18n.CoreEEMessages;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.MuleCoreExtension;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts this node's cluster member when the node is configured for clustering (a cluster id in
 * the ticket file $MULE_HOME/.mule/mule-cluster.properties or in the mule.clusterId system
 * property), once the license is found to include clustering. Each application then gets the
 * member, cluster object stores, the cluster queue manager and primary-node notifications.
 */
public class ClusterCoreExtension extends AbstractDeploymentListener implements MuleCoreExtension
{
    public static final Feature CLUSTERING_FEATURE = new Feature("clustering", "Mule Clustering");

    private static final Logger logger = LoggerFactory.getLogger(ClusterCoreExtension.class);

    private HazelcastManager hazelcastManager;

    /**
     * One entry per application, keyed by artifact name, so undeployment can find and unregister
     * the listener that was added for it.
     */
    private final Map<String, PrimaryClusterNodeListener> primaryNodeListeners = new ConcurrentHashMap<String, PrimaryClusterNodeListener>();

    public static File getTicketFile()
    {
        // Reads mule.home on each call. When the property is unset, File treats the parent as
        // absent and the path is relative to the working directory.
        return new File(new File(System.getProperty("mule.home"), ".mule"), "mule-cluster.properties");
    }

    @Override
    public String getName()
    {
        return "Mule Clustering Core Extension";
    }

    @Override
    public synchronized void initialise() throws InitialisationException
    {
        // A null manager means this node has no cluster configuration. The extension then stays
        // inert, and every callback returns early.
        hazelcastManager = HazelcastManager.create();
        if (hazelcastManager == null)
        {
            logger.info("No cluster configuration: clustering is off");
            return;
        }
        try
        {
            // The license is checked before the member starts, so an unlicensed node never
            // initialises it. RuntimeException is caught as well, so any lookup failure is
            // reported as clustering not being licensed.
            checkClusterEntitlement();
        }
        catch (LicenseKeyException | RuntimeException e)
        {
            // The manager is disposed and nulled before throwing, so isClusterEnabled() reports
            // false and dispose() has nothing left to do.
            disposeManager();
            throw new InitialisationException(CoreEEMessages.muleHANotEnabledInLicense(), e, this);
        }
        try
        {
            hazelcastManager.initialise();
        }
        catch (MuleException e)
        {
            disposeManager();
            throw new InitialisationException(e, this);
        }
    }

    /**
     * The "mule-ee" license must be valid and include the clustering feature.
     */
    protected void checkClusterEntitlement() throws LicenseKeyException
    {
        new FeatureValidator(CLUSTERING_FEATURE).validate(LicenseManagementFactory.getInstance().createLicenseManager("mule-ee").validate("mule-ee"));
    }

    private void disposeManager()
    {
        try
        {
            // Dispose failures are only logged, so the initialisation error is the one that
            // reaches the caller.
            hazelcastManager.dispose();
        }
        catch (RuntimeException e)
        {
            logger.warn("Could not dispose the cluster manager", e);
        }
        // Nulled even when dispose failed, so the manager is never disposed twice.
        hazelcastManager = null;
    }

    public HazelcastManager getHazelcastManager()
    {
        return hazelcastManager;
    }

    public boolean isClusterEnabled()
    {
        return hazelcastManager != null;
    }

    @Override
    public void onMuleContextCreated(String artifactName, MuleContext context)
    {
        if (hazelcastManager == null)
        {
            return;
        }
        MuleRegistry registry = context.getRegistry();
        // A new factory is made for each application context; all of its stores are backed by the
        // one shared manager.
        HazelcastObjectStoreFactory factory = new HazelcastObjectStoreFactory(hazelcastManager);
        try
        {
            registry.registerObject(HazelcastManager.HAZELCAST_MANAGER_ID, hazelcastManager);
            registry.registerObject("_defaultInMemoryObjectStore", factory.createDefaultInMemoryObjectStore());
            registry.registerObject("_defaultPersistentObjectStore", factory.createDefaultPersistentObjectStore());
            registry.registerObject("_defaultUserObjectStore", factory.createDefaultUserObjectStore());
            registry.registerObject("_defaultTransientUserObjectStore", factory.createDefaultUserTransientObjectStore());
            // The cluster queue manager is registered only when the default profile enables
            // distributed queues. Otherwise nothing is registered under that name.
            if (hazelcastManager.getDefaultClusterStoreProfile().getQueueConfiguration().useDistributedQueues())
            {
                registry.registerObject("_muleQueueManager", new ClusterQueueManager(hazelcastManager, context));
            }
        }
        catch (RegistrationException e)
        {
            // This callback declares no checked exceptions, so a registration failure is rethrown
            // unchecked. In that case no primary-node listener is added.
            throw new IllegalStateException("Could not register the cluster services of " + artifactName, e);
        }
        // The listener is stored so onUndeploymentSuccess can unregister it from the manager.
        PrimaryClusterNodeListener listener = new MuleContextPrimaryClusterNodeListener(context);
        primaryNodeListeners.put(artifactName, listener);
        hazelcastManager.registerPrimaryNodeListener(listener);
    }

    @Override
    public void onUndeploymentSuccess(String artifactName)
    {
        PrimaryClusterNodeListener listener = primaryNodeListeners.remove(artifactName);
        // The manager is checked because dispose() may already have nulled it. An application
        // deployed while clustering was off has no entry.
        if (listener != null && hazelcastManager != null)
        {
            hazelcastManager.unregisterPrimaryNodeListener(listener);
        }
    }

    /**
     * Nothing to do here: the member is started in initialise() and stopped in dispose().
     */
    @Override
    public void start() throws MuleException
    {
    }

    @Override
    public void stop() throws MuleException
    {
    }

    @Override
    public synchronized void dispose()
    {
        if (hazelcastManager != null)
        {
            disposeManager();
        }
    }
}
