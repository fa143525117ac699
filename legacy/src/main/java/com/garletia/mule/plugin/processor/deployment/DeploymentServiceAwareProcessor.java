/*
 * Injects a single DeploymentService into plugins that implement DeploymentServiceAware at
 * initialization and sets it back to null at disposal; start and stop do nothing. accepts checks
 * the plugin's type, and both hooks cast without checking, so a plugin of another type would make
 * them throw ClassCastException.
 */
package com.garletia.mule.plugin.processor.deployment;

import com.garletia.mule.plugin.ManagedMulePlugin;
import com.garletia.mule.plugin.processor.AbstractPluginProcessor;

import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.DeploymentServiceAware;

public class DeploymentServiceAwareProcessor extends AbstractPluginProcessor {

    private final DeploymentService deploymentService;

    public DeploymentServiceAwareProcessor(DeploymentService deploymentService) {
        this.deploymentService = deploymentService;
    }

    @Override
    protected void doStartPlugin(ManagedMulePlugin managedPlugin) {

    }

    @Override
    protected void doStopPlugin(ManagedMulePlugin managedPlugin) {

    }

    @Override
    protected void doDisposePlugin(ManagedMulePlugin managedPlugin) {
        final DeploymentServiceAware deploymentServiceAware = (DeploymentServiceAware) managedPlugin.getPlugin();
        // Clearing the reference on dispose leaves the plugin holding no service once its
        // lifecycle ends.
        deploymentServiceAware.setDeploymentService(null);
    }

    @Override
    protected void doInitializePlugin(ManagedMulePlugin managedPlugin) {
        final DeploymentServiceAware deploymentServiceAware = (DeploymentServiceAware) managedPlugin.getPlugin();
        deploymentServiceAware.setDeploymentService(deploymentService);
    }

    @Override
    protected boolean accepts(ManagedMulePlugin managedPlugin) {
        return managedPlugin.getPlugin() instanceof DeploymentServiceAware;
    }
}
