/*
 * Registers a deployment listener on behalf of each plugin that implements
 * DeploymentListenerProvider. On start, the ClassLoaderWrapperFactory wraps the plugin's listener
 * using the class loader of the listener's own class. The wrapper is then recorded under the
 * plugin's name and added to the DeploymentListenerManager. On stop, the wrapper is looked up by
 * that name, dropped from the map and removed from the manager. Initialization and disposal do
 * nothing, so registration lasts only from start to stop.
 */
package com.garletia.mule.plugin.processor.deployment;

import com.garletia.mule.plugin.ManagedMulePlugin;
import com.garletia.mule.plugin.processor.AbstractPluginProcessor;

import java.util.HashMap;
import java.util.Map;

import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentListenerManager;

public class DeploymentListenerProviderProcessor extends AbstractPluginProcessor
{

    private final DeploymentListenerManager deploymentListenerManager;
    /**
     * Keeps the exact wrapper instance that was added to the manager, so stop can hand the same
     * object back for removal; the map holds one entry per plugin name.
     */
    private final Map<String, DeploymentListener> listeners = new HashMap<>();

    private ClassLoaderWrapperFactory<DeploymentListener> classLoaderWrapperFactory;

    public void setClassLoaderWrapperFactory(ClassLoaderWrapperFactory<DeploymentListener> classLoaderWrapperFactory)
    {
        this.classLoaderWrapperFactory = classLoaderWrapperFactory;
    }

    public DeploymentListenerProviderProcessor(DeploymentListenerManager deploymentListenerManager)
    {
        this.deploymentListenerManager = deploymentListenerManager;
        this.classLoaderWrapperFactory = new DefaultClassLoaderWrapperFactory<>(DeploymentListener.class);
    }

    @Override
    protected void doStartPlugin(ManagedMulePlugin managedPlugin)
    {
        final DeploymentListenerProvider provider = (DeploymentListenerProvider) managedPlugin.getPlugin();
        final DeploymentListener deploymentListener = provider.getDeploymentListener();
        final DeploymentListener proxy = classLoaderWrapperFactory.create(deploymentListener, deploymentListener.getClass().getClassLoader());

        listeners.put(managedPlugin.getName(), proxy);
        deploymentListenerManager.addDeploymentListener(proxy);
    }

    @Override
    protected void doStopPlugin(ManagedMulePlugin managedPlugin)
    {
        final DeploymentListener listener = listeners.remove(managedPlugin.getName());
        deploymentListenerManager.removeDeploymentListener(listener);
    }

    @Override
    protected void doDisposePlugin(ManagedMulePlugin managedPlugin)
    {

    }

    @Override
    protected void doInitializePlugin(ManagedMulePlugin managedPlugin)
    {

    }

    @Override
    protected boolean accepts(ManagedMulePlugin managedPlugin)
    {
        return managedPlugin.getPlugin() instanceof DeploymentListenerProvider;
    }
}
